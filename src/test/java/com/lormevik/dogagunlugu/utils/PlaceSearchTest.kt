package com.lormevik.dogagunlugu.utils

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.maplibre.android.geometry.LatLng
import standin.StandInServer

/** Place search: typed coordinates are read by the app, names go to the geocoder (the stand-in's Photon). */
class PlaceSearchTest {
    private fun search(q: String) = runBlocking { PlaceSearch.search(q) }

    @Test
    fun coordinatesAreReadLocallyNamesAreGeocodedAndAFailureIsNull() {
        val server = StandInServer.start()
        StandInServer.routePublicHosts()
        try {
            // A coordinate pair (comma or space) is one hit at that point; out of range it is a name.
            assertEquals(listOf(SearchResult("41.01230, 28.98760", "Koordinat", LatLng(41.0123, 28.9876))), search(" 41.0123, 28.9876 "))
            assertEquals(LatLng(-12.5, 130.25), search("-12.5 130.25")!!.single().latLng)
            assertEquals(emptyList<SearchResult>(), search("95.0, 28.9"))
            // GeoJSON gives lng, lat; the details leave out a county named like the place.
            val hit = search("Demirköy")!!.first()
            assertEquals(SearchResult("Demirköy", "Kırklareli, Türkiye", LatLng(41.8225, 27.7669)), hit)
        } finally {
            server.stop()
        }
        // The geocoder can't be reached: null, not an empty list.
        assertNull(search("Uludağ"))
    }
}
