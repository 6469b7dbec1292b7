package com.lormevik.dogagunlugu.ui.map

import android.graphics.Color
import android.os.Looper
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A tap on the map opens the note or route under it (MapLayers.hitTest). */
@RunWith(RobolectricTestRunner::class)
class MapHitTest {
    @Test
    fun tapOpensNoteBeforeRouteThenRouteLineElseNothing() {
        val context = RuntimeEnvironment.getApplication()
        val view = MapView(context).apply { layout(0, 0, 1000, 1000) }
        var map: MapLibreMap? = null
        view.getMapAsync { m -> map = m; m.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty"), null) }
        shadowOf(Looper.getMainLooper()).idle()
        val m = map!!
        // Zoom 15 at density 1: 0.0008° of longitude is about 37 px, the hit box is 22 px each way.
        m.cameraPosition = CameraPosition.Builder().target(LatLng(41.0, 29.0)).zoom(15.0).build()
        val style = m.style!!
        MapLayers.install(style, context, Color.RED, Color.GRAY)
        MapLayers.setPastRoutes(style, mapOf(7 to listOf(
            RoutePointEntity(routeId = 7, latitude = 41.0, longitude = 28.998, altitude = 0.0),
            RoutePointEntity(routeId = 7, latitude = 41.0, longitude = 29.002, altitude = 0.0),
        )))
        MapLayers.setNotes(style, context, listOf(
            MarkerEntity(id = 3, title = "Kaynak", note = "", latitude = 41.0, longitude = 29.0, iconType = "💧"),
        ), Color.GREEN)

        // The note sits on the route line: the note wins.
        assertEquals(MapHit.Note(3), MapLayers.hitTest(m, context, LatLng(41.0, 29.0)))
        // A tap on the pin's head, about 34 px above its point, still finds the note.
        assertEquals(MapHit.Note(3), MapLayers.hitTest(m, context, LatLng(41.00055, 29.0)))
        // Further along the line, away from the pin: the route.
        assertEquals(MapHit.Route(7), MapLayers.hitTest(m, context, LatLng(41.0, 29.0008)))
        // Well away from both.
        assertNull(MapLayers.hitTest(m, context, LatLng(41.003, 29.0)))
    }
}
