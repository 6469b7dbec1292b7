package com.lormevik.dogagunlugu.ui

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.appMap
import com.lormevik.dogagunlugu.data.AREA_ALERT_ENTER
import com.lormevik.dogagunlugu.data.AREA_ALERT_EXIT
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.data.latLngs
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.services.AreaGuard
import com.lormevik.dogagunlugu.services.TrackingService
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import kotlin.math.abs

/**
 * Areas and measuring from the app's start: an area drawn point by point and one drawn with the
 * pen are saved with their alert modes, shown on the map and listed on "Alanlarım" where the alert
 * mode changes, one is shared as .doga and one deleted; the measure tool reads out a path's
 * length and a polygon's area and perimeter; a recording that leaves the exit-mode area raises its
 * alert.
 */
@RunWith(RobolectricTestRunner::class)
class AreasJobTest {
    /**
     * The rule is empty because each test launches MainActivity through ActivityScenario; the rule
     * only finds that activity's Compose content and drives it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * These are getters rather than stored values, so each access reads the application of the
     * current test run.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val dao get() = (app as DogaGunluguApp).database.mapDao()
    /**
     * Set in setUp and stopped in tearDown.
     */
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // The install is wiped before and after each test, so no area, route or setting carries
        // over between tests.
        freshInstall(app)
        server = StandInServer.start()
        StandInServer.routePublicHosts()
        // Clears whatever the AreaGuard object holds from an earlier test before the recording
        // test counts on a fresh exit alert.
        AreaGuard.reset()
        SettingsRepository.setUserName("Ayşe")
        AccountStore.setMode(AppMode.LOCAL)
        // The location permissions let simulated fixes reach the app, and POST_NOTIFICATIONS lets
        // the alert be posted and then read back by `titles()`.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    @After
    fun tearDown() {
        // The server is stopped before the second wipe, in the reverse order of setUp.
        server.stop()
        freshInstall(app)
    }

    @Test
    fun drawBothWaysListChangeAlertModeAndMeasure() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            val map = theMap(sc)
            // At this target and zoom the 160 px screen square covers a fixed patch of ground. The
            // pen area later moves the camera 0.1° east, so the two areas do not overlap.
            map.cameraPosition = CameraPosition.Builder().target(LatLng(41.0, 29.0)).zoom(16.0).build()
            // Point by point: four corners of a square, then the save dialog.
            tool("Alan çiz (nokta nokta)")
            // Four taps on the corners. `checkPolygonReadout` reads the draft points back, so it
            // tests the live readout before anything is saved.
            square.forEach { tap(it) }
            checkPolygonReadout(draftPoints(map))
            compose.onNodeWithText("Kaydet").performClick()
            saveDialog("Kamp", "Dışına çıkınca uyar")
            until("point area saved") { runBlocking { dao.getAllAreasOnce() }.size == 1 }
            val kamp = runBlocking { dao.getAllAreasOnce() }.single()
            // Name, alert mode and vertex count are compared as one list, so a failure shows all
            // three values at once.
            assertEquals(listOf("Kamp", AREA_ALERT_EXIT, 4), listOf(kamp.name, kamp.alertMode, kamp.latLngs().size))
            // After saving, the draft source has to be emptied and the areas source has to carry
            // the new area's label.
            until("filled and labelled on the map") { areaLabels(map) == listOf("🛡️ Kamp") && draftPoints(map).isEmpty() }
            // A tap inside it opens it.
            tap(Offset(120f, 310f))
            compose.onNodeWithText("Alanı düzenle").assertExists()
            compose.onNodeWithText("Vazgeç").performClick()

            // With the pen, elsewhere: one drag around a square.
            map.cameraPosition = CameraPosition.Builder().target(LatLng(41.0, 29.1)).zoom(16.0).build()
            tool("Alan çiz (kalemle)")
            // One continuous gesture: down on the first corner, move through the other three and
            // back to the first, then up, so the outline closes on itself.
            compose.onRoot().performTouchInput {
                down(square[0]); (square.drop(1) + square[0]).forEach { moveTo(it) }; up()
            }
            // The pen samples the drag, so the exact point count is not fixed; at least four
            // points are needed to check a polygon.
            until("pen outline") { draftPoints(map).size >= 4 }
            compose.onNodeWithText("Kaydet").performClick()
            saveDialog("Göl", "Uyarı yok")
            until("pen area saved") { runBlocking { dao.getAllAreasOnce() }.size == 2 }

            // Listed on "Alanlarım", where Göl (first by name) is set to warn on entering.
            compose.onNodeWithContentDescription("Menü").performClick()
            compose.onNodeWithText("Alanlarım / alan bekçisi").performScrollTo().performClick()
            compose.onNodeWithText("🛡️ Kamp").assertExists()
            // Index 0 depends on the name ordering. The dialog keeps the name and only changes the
            // alert mode to entering.
            compose.onAllNodesWithContentDescription("Düzenle")[0].performClick()
            saveDialog("Göl", "İçine girince uyar")
            until("alert mode changed") {
                runBlocking { dao.getAllAreasOnce() }.first { it.name == "Göl" }.alertMode == AREA_ALERT_ENTER
            }
            // Kamp goes out as a .doga package through the share sheet; Göl is deleted.
            compose.onAllNodesWithContentDescription("Paylaş")[1].performClick()
            var shared: Intent? = null
            // The activity shadow's queue of started activities is polled until the chooser shows
            // up.
            until("share sheet") { sc.onActivity { shared = shadowOf(it).nextStartedActivity }; shared != null }
            // The chooser wraps the real send intent in EXTRA_INTENT, so the file Uri is read from
            // the inner intent.
            val send = shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("Kamp.doga", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
            // The first "Sil" description is Göl's row button. The text match that follows only
            // finds the confirmation button, because the row buttons have content descriptions,
            // not text.
            compose.onAllNodesWithContentDescription("Sil")[0].performClick()
            compose.onNodeWithText("Sil").performClick()
            until("Göl deleted") { runBlocking { dao.getAllAreasOnce() }.map { it.name } == listOf("Kamp") }
            compose.onNodeWithContentDescription("Kapat").performClick()

            // Measure: a path's length, then the same points as a polygon.
            tool("Mesafe / alan ölç")
            tap(square[0]); tap(square[1])
            val path = draftPoints(map)
            // The readout shows whole metres; the digits after "Uzunluk: " are parsed and compared
            // with the ground distance within 2 m.
            val len = Regex("Uzunluk: (\\d+) m").find(text("Uzunluk: "))!!.groupValues[1].toDouble()
            assertEquals(dist(path[0], path[1]), len, 2.0)
            // Two more taps give four points, and "Çokgen" switches the same points to the polygon
            // readout.
            tap(square[2]); tap(square[3])
            compose.onNodeWithText("Çokgen").performClick()
            checkPolygonReadout(draftPoints(map))
            compose.onNodeWithText("Kapat").performClick()
        }
    }

    @Test
    fun aRecordingThatLeavesAnExitModeAreaRaisesTheAlert() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            val map = theMap(sc)
            map.cameraPosition = CameraPosition.Builder().target(LatLng(41.0, 29.0)).zoom(16.0).build()
            tool("Alan çiz (nokta nokta)")
            square.forEach { tap(it) }
            compose.onNodeWithText("Kaydet").performClick()
            saveDialog("Kamp", "Dışına çıkınca uyar")
            until("area saved") { runBlocking { dao.getAllAreasOnce() }.size == 1 }
            // The square's mid latitude is the mean of its four corners, and its east and west
            // edges are the largest and smallest longitudes.
            val pts = runBlocking { dao.getAllAreasOnce() }.single().latLngs()
            val midLat = pts.sumOf { it.first } / 4
            val east = pts.maxOf { it.second }
            val west = pts.minOf { it.second }

            compose.onNodeWithContentDescription("Menü").performClick()
            compose.onNodeWithText("Rota kaydını başlat").performClick()
            // Robolectric does not run started services by itself, so the service is built with
            // the intent the app sent and given its start command here.
            val svc = Robolectric.buildService(TrackingService::class.java, started()).create().startCommand(0, 1)
            until("recording") { runBlocking { dao.getActiveRoute() } != null }
            // Waits for any notification whose text starts with the first route's label.
            until("route loaded") { shows("Rota 1 •") }
            // Start of the wait before the second fix: if 3 s pass here, the sleep below lasts
            // 12.5 s.
            val inside = System.currentTimeMillis()
            fix(midLat, (east + west) / 2, 0L)
            until("inside fix stored") { runBlocking { dao.getPointsForRoute(dao.getActiveRoute()!!.id) }.size == 1 }
            // The service checks areas at most every 15 s; a minute on, 100 m east of the edge.
            Thread.sleep((15_500 - (System.currentTimeMillis() - inside)).coerceAtLeast(0))
            // (east − west) divided by the square's width in metres gives degrees per metre, and
            // times 100 it is 100 m. For example, a 300 m wide square spanning 0.0036° puts the
            // fix 0.0012° east of the edge. Its timestamps are one minute after the first fix.
            fix(midLat, east + (east - west) * 100 / dist(LatLng(midLat, west), LatLng(midLat, east)), 60_000L)
            until("area exit alert") { titles().contains("\u26a0\ufe0f \"Kamp\" alanının DIŞINA çıktın") }
            // The service was built by hand, so it is destroyed by hand.
            svc.destroy()
        }
    }

    // --- helpers ---

    /** Screen corners of the square drawn (160 px a side, clear of the card and the buttons). */
    private val square = listOf(Offset(40f, 230f), Offset(200f, 230f), Offset(200f, 390f), Offset(40f, 390f))

    /** The readout of a rectangle: its area and perimeter from the corners' distances. */
    private fun checkPolygonReadout(p: List<LatLng>) {
        val w = dist(p[0], p[1])
        val h = dist(p[1], p[2])
        val t = text("Alan: ")
        val ha = Regex("Alan: ([\\d,]+) ha").find(t)!!.groupValues[1].replace(',', '.').toDouble()
        val per = Regex("Çevre: (\\d+) m").find(t)!!.groupValues[1].toDouble()
        assertTrue(t, abs(ha * 10_000 - w * h) < w * h * 0.01)
        assertEquals(t, 2 * (w + h), per, 3.0)
    }

    /**
     * Location.distanceBetween writes the ground distance in metres into the first slot of the
     * one-element array.
     */
    private fun dist(a: LatLng, b: LatLng) =
        FloatArray(1).also { Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, it) }[0].toDouble()

    /** The tool menu button sits under the map's weather button. */
    private fun tool(title: String) {
        val wx = compose.onNodeWithContentDescription("Haritada hava durumu").fetchSemanticsNode().boundsInRoot
        val fab = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top >= wx.bottom && abs(it.boundsInRoot.right - wx.right) < 1f }
            .minBy { it.boundsInRoot.top }
        compose.onNode(SemanticsMatcher("tool menu") { it.id == fab.id }).performClick()
        compose.onNodeWithText(title, substring = true).performClick()
    }

    private fun tap(at: Offset) {
        compose.onRoot().performTouchInput { click(at) }
        // Waits for the tap's effects, so the next read of the draft source sees the new point.
        compose.waitForIdle()
    }

    /**
     * The dialog's field is found by its "Alan adı" label, and the text replacement overwrites any
     * name already there, so the same helper serves new and edited areas. "Kaydet" is limited to
     * dialogs because the drawing bar has its own "Kaydet" button.
     */
    private fun saveDialog(name: String, mode: String) {
        compose.onNode(hasText("Alan adı") and hasAnyAncestor(isDialog())).performTextReplacement(name)
        compose.onNodeWithText(mode).performClick()
        compose.onNode(hasText("Kaydet") and hasAnyAncestor(isDialog())).performClick()
    }

    /**
     * Joins every text entry of the first node whose text contains `start`.
     */
    private fun text(start: String) = compose.onNodeWithText(start, substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString("")

    /**
     * Fails if the style or the draft source is missing; a source without features gives an empty
     * list.
     */
    private fun draftPoints(map: MapLibreMap) = map.style!!.getSourceAs<GeoJsonSource>("doga-draw-draft-pts")!!
        .featureCollection.features().orEmpty().map { (it.geometry() as Point).let { p -> LatLng(p.latitude(), p.longitude()) } }

    private fun areaLabels(map: MapLibreMap) = map.style!!.getSourceAs<GeoJsonSource>("doga-areas")!!
        .featureCollection.features().orEmpty().map { it.getStringProperty("label") }

    /**
     * `appMap` gets this class's `until` as its way of waiting for the map style.
     */
    private fun theMap(sc: ActivityScenario<MainActivity>) = appMap(compose, sc) { ok -> until("map style", ok) }

    /** The intent the app sent to start TrackingService. */
    private fun started(): Intent {
        var intent: Intent? = null
        until("start intent") { intent = shadowOf(app).nextStartedService; intent?.action == TrackingService.ACTION_START }
        return intent!!
    }

    /**
     * Both clocks of the fix move together by `ageMs`. For example, 60,000 ms gives a wall time
     * one minute ahead and an elapsed realtime of 3,660,000 ms, which is 3.66 × 10¹² ns. Idling
     * the main looper delivers the fix to the listeners.
     */
    private fun fix(lat: Double, lng: Double, ageMs: Long) {
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis() + ageMs
            elapsedRealtimeNanos = (3_600_000L + ageMs) * 1_000_000
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Notifications without a text never match.
     */
    private fun shows(text: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.startsWith(text) == true }

    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .mapNotNull { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * Each round advances one Compose frame and idles the main looper before testing. The deadline
     * is checked only after the condition, so a condition met in the last round still passes. The
     * 20 ms sleep gives background threads time to run.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
