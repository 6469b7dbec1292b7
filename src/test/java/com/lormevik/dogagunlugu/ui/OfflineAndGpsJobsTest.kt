/*
 * Runs the offline map regions, the GPS page, location sharing and the SOS page end to end from
 * MainActivity under Robolectric. setUp resets the install, starts StandInServer with public hosts
 * routed to it and sets a user name and local mode; tearDown stops the server after every test.
 * waitFor drives progress by hand, advancing the Compose clock a frame, idling the main looper and
 * sleeping briefly, until a condition holds or 20 s pass. theMap hands that same waiter to appMap
 * to get the MapLibreMap, so tests can read its camera and style sources.
 */
package com.lormevik.dogagunlugu.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.appMap
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Offline regions with place search, the GPS page, sharing my location and SOS, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class OfflineAndGpsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set in setUp and stopped in tearDown for every test.
     */
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        freshInstall(app)
        server = StandInServer.start()
        StandInServer.routePublicHosts()
        SettingsRepository.setUserName("Ayşe")
        AccountStore.setMode(AppMode.LOCAL)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aSearchedPlaceIsPinnedItsAreaDownloadedListedShownAndDeleted() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            val map = theMap(sc)
            openPage("Çevrimdışı haritalar")
            // The page's only text field is the place search.
            compose.onNode(hasSetTextAction()).performTextInput("Demirköy")
            compose.onNodeWithContentDescription("Ara").performClick()
            // The result's region line shows once the search answer has arrived.
            waitFor { shows("Kırklareli, Türkiye") }
            compose.onNodeWithText("Kırklareli, Türkiye").performClick()
            val place = LatLng(41.8225, 27.7669)
            // The search pin is the single feature of the GeoJSON source "doga-search-src".
            val pin = map.style!!.getSourceAs<GeoJsonSource>("doga-search-src")!!.featureCollection.features()!!.single()
            val p = pin.geometry() as Point
            assertEquals(place, LatLng(p.latitude(), p.longitude()))
            // Picking the result both pins the place and centres the camera on it at zoom 12.
            assertEquals(place to 12.0, map.cameraPosition.target to map.cameraPosition.zoom)

            // The visible area at zoom 12 is downloaded for zooms 12–14 under the place's name.
            compose.onNodeWithText("Ekranda görünen alanı indir").performClick()
            // The region row reads "Detaylı · … · tamam" once the download has finished.
            waitFor { shows("Detaylı · ") && shows(" · tamam") }
            // The region is named after the search text. The search field, which still holds that
            // text, is excluded.
            compose.onNode(hasText("Demirköy") and !hasSetTextAction()).assertExists()
            // The stand-in stores no tile bytes, so the listed size is 0 B.
            compose.onNodeWithText("0 B · tamam", substring = true).assertExists()

            // Shown on the map: the page closes and the camera frames the region.
            compose.onNodeWithText("Haritada göster").performScrollTo().performClick()
            // The page has closed once its heading is gone.
            waitFor { !shows("İndirilen bölgeler") }
            // Compared within 1e-6, as the camera is set by framing the region's bounds.
            assertEquals(12.0, map.cameraPosition.zoom, 1e-6)
            assertEquals(place.latitude, map.cameraPosition.target!!.latitude, 1e-6)
            assertEquals(place.longitude, map.cameraPosition.target!!.longitude, 1e-6)

            openPage("Çevrimdışı haritalar")
            waitFor { shows(" · tamam") }
            compose.onNodeWithText("Sil").performScrollTo().performClick()
            // The second Sil is the confirmation dialog's button.
            compose.onNode(hasText("Sil") and hasAnyAncestor(isDialog())).performClick()
            // The empty-list text shows once the only region is gone.
            waitFor { shows("Henüz indirilmiş bölge yok") }
        }
    }

    @Test
    fun gpsPageFollowsTheFixesAndSatellitesThenTheLocationIsSharedAndShownOnSos() {
        // Both location permissions are granted before launch, so the app can take fixes from the
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Accuracy 8.7 m is shown below as ±8 m, so the fraction is dropped, not rounded.
        fun fix(lat: Double, lng: Double) = lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 8.7f; time = System.currentTimeMillis()
        })
        fix(41.0123, 28.9876)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            theMap(sc)
            openPage("Pusula ve GPS")
            // The GPS page shows five decimals.
            waitFor { shows("41.01230, 28.98760") }
            // UTM zone 35T for this position.
            compose.onNodeWithText("UTM 35T ", substring = true).assertExists()
            // A new fix reaches the page through its own location listener.
            fix(41.2, 29.1)
            waitFor { shows("41.20000, 29.10000") }

            // Five satellites, three used in the fix (one on L5): used / visible and their mean signal.
            fun status(vararg sats: Triple<Float, Boolean, Float>) = GnssStatus.Builder().apply {
                // Each triple is (cn0, used, carrier in MHz). Satellite ids run from 1, elevation
                // is fixed at 40°, azimuths are 60° apart, and the carrier is passed in Hz.
                sats.forEachIndexed { i, (cn0, used, mhz) ->
                    addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, cn0, 40f, i * 60f, true, true, used, true, mhz * 1e6f, false, 0f)
                }
            }.build()
            // Used signals are 40, 30 and 20, so their mean is 30; the used satellite at 1176.45
            // MHz is L5, hence "Var ✓".
            lm.simulateGnssStatus(status(
                Triple(40f, true, 1575.42f), Triple(30f, true, 1575.42f), Triple(20f, true, 1176.45f),
                Triple(45f, false, 1575.42f), Triple(0f, false, 1575.42f),
            ))
            // Three satellites used out of five visible.
            waitFor { shows("3 / 5") }
            compose.onNodeWithText("Sinyal (kullanılan)").assertExists()
            compose.onNodeWithText("30 dB-Hz").assertExists()
            compose.onNodeWithText("Var ✓").assertExists()
            // None used: the four strongest signals stand in (45, 40, 30, 20 → 34).
            lm.simulateGnssStatus(status(
                Triple(40f, false, 1575.42f), Triple(30f, false, 1575.42f), Triple(20f, false, 1176.45f),
                Triple(45f, false, 1575.42f), Triple(10f, false, 1575.42f),
            ))
            // 45, 40, 30 and 20 average 33.75, shown as 34.
            waitFor { shows("0 / 5") }
            compose.onNodeWithText("Sinyal (en iyi 4)").assertExists()
            compose.onNodeWithText("34 dB-Hz").assertExists()
            // The L5 satellite is present but unused, and the page then reports L5 as not seen.
            compose.onNodeWithText("Görülmedi").assertExists()
            // Back to the map before opening the next page.
            compose.onNodeWithContentDescription("Geri").performClick()

            // Share: the system chooser gets the message with the coordinates, accuracy and map link.
            openPage("Konumumu paylaş / acil")
            compose.onNodeWithText("📤 Konumu paylaş").performClick()
            // Sharing goes through the system chooser, whose wrapped intent holds the text.
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
            // The share text uses six decimals, unlike the page's five.
            assertTrue(text, text.startsWith("📍 Konumum (") && "(±8 m)\n41.200000,29.100000\n" in text)
            // The message ends with a map search link for the same coordinates and the app's name.
            assertTrue(text, text.endsWith("https://www.google.com/maps/search/?api=1&query=41.200000,29.100000\nDoğa Günlüğü"))

            // From the same dialog to SOS, which shows the position in large type.
            openPage("Konumumu paylaş / acil")
            compose.onNodeWithText("🆘 SOS sayfası").performClick()
            // The SOS page is recognised by its emergency call button.
            waitFor { shows("📞  112 ACİL ARA") }
            compose.onNodeWithText("41.20000, 29.10000").assertExists()
            compose.onNodeWithText("Doğruluk ±8 m", substring = true).assertExists()
        }
    }

    private fun openPage(drawerText: String) {
        compose.onNodeWithContentDescription("Menü").performClick()
        // An exact text match, unlike the substring match in NotesJobsTest.
        val item = compose.onNode(hasText(drawerText) and hasClickAction())
        // The drawer slides in; its items take taps once on screen.
        compose.waitUntil(5_000) { item.fetchSemanticsNode().boundsInRoot.left >= 0f }
        // Items below the screen's height are scrolled to first.
        item.performScrollTo().performClick()
    }

    /**
     * A substring match over the merged tree, polled by waitFor.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * appMap is given waitFor to block until the map is ready.
     */
    private fun theMap(sc: ActivityScenario<MainActivity>) = appMap(compose, sc) { ok -> waitFor(ok) }

    private fun waitFor(condition: () -> Boolean) {
        // A 20 s deadline; check throws "timed out" once it passes with the condition still false.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advancing one frame and idling the main looper let animations and posted results
            // move on; the sleep gives background threads time.
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
