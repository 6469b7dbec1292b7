package com.lormevik.dogagunlugu.services

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.data.AREA_ALERT_EXIT
import com.lormevik.dogagunlugu.data.AreaEntity
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.data.encodeLatLngs
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import com.lormevik.dogagunlugu.utils.SunCalc
import com.lormevik.dogagunlugu.utils.Weather
import com.lormevik.dogagunlugu.utils.WeatherStore
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.StandInServer
import java.net.URL
import kotlin.math.cos

/**
 * Recording a route: the drawer starts TrackingService, fixes fed to the host's LocationManager
 * reach Room, the card and the notification; stop finishes and selects the route or drops an empty
 * one; a restart resumes the open route; the service's alerts fire on their rules.
 */
@RunWith(RobolectricTestRunner::class)
class RecordRouteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val dao get() = (app as DogaGunluguApp).database.mapDao()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        freshInstall(app)
        server = StandInServer.start()
        StandInServer.routePublicHosts()
        AreaGuard.reset()
        SettingsRepository.setUserName("Ayşe")
        AccountStore.setMode(AppMode.LOCAL)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    @After
    fun tearDown() {
        server.stop()
        // Later test classes open their own database.
        freshInstall(app)
    }

    @Test
    fun drawerStartsARecordingFixesGrowItStopSelectsItAndAnEmptyOneIsDropped() {
        val (lat, lng) = rainyPlace()
        // The weather was fetched here before the walk: the storm check reads the stored hours.
        runBlocking { WeatherStore.refresh(app, dao, lat, lng, force = true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            fromDrawer("Rota kaydını başlat")
            val svc = service(TrackingService.ACTION_START)
            until("route loaded") { ongoingText()?.startsWith("Rota 1 •") == true }
            // Four fixes about 50 m apart: the first without altitude, then 810, 820 and 830 m.
            for (i in 0..3) fix(lat + i * 50 / M_PER_DEG, lng, if (i == 0) 0.0 else 800.0 + i * 10, i * 20_000L)
            val walked = FloatArray(1).also { Location.distanceBetween(lat, lng, lat + 150 / M_PER_DEG, lng, it) }[0]
            val route = runBlocking { dao.getActiveRoute() }!!
            until("points in Room") { runBlocking { dao.getPointsForRoute(route.id) }.size == 4 }
            until("notification numbers") { ongoingText() == "Rota 1 • ${walked.toInt()} m • ↑20 m" }
            compose.onNodeWithText("${walked.toInt()} m  •  ↑20 m", substring = true).assertExists()
            assertTrue(titles().contains("Hava uyarısı"))

            compose.onNodeWithText("Durdur").performClick()
            svc.withIntent(sent(TrackingService.ACTION_STOP)).startCommand(0, 2)
            // A new recording asked for while the stop is still finishing starts once it is done.
            TrackingService.start(app, "Rota 2")
            svc.withIntent(sent(TrackingService.ACTION_START)).startCommand(0, 3)
            until("service stopped") { shadowOf(svc.get()).isStoppedBySelf }
            val done = runBlocking { dao.getRoute(route.id) }!!
            assertNotNull(done.endTime)
            assertEquals(walked, done.totalDistanceMeters, 0.5f)
            assertEquals(20f, done.elevationGain, 0.1f)
            assertTrue(Weather.decodeList(done.weatherJson).isNotEmpty())
            afterFinishedCheck("route selected") { route.id in SettingsRepository.visibleRouteIds.value }

            // That recording gets no fix, and a recording without a single fix is not kept.
            val empty = service(TrackingService.ACTION_START)
            until("second route") { runBlocking { dao.getActiveRoute() } != null }
            fromDrawer("Rota kaydını bitir")
            empty.withIntent(sent(TrackingService.ACTION_STOP)).startCommand(0, 2)
            until("service stopped") { shadowOf(empty.get()).isStoppedBySelf }
            afterFinishedCheck("empty route message") { shows("Rota boş olduğu için kaydedilmedi") }
            assertEquals(listOf(route.id), runBlocking { dao.getAllRoutesOnce() }.map { it.id })
            svc.destroy(); empty.destroy()
        }
    }

    @Test
    fun aRestartResumesTheOpenRouteAndTheServiceWarnsOfSunsetReturnNoteAndAreaExit() {
        val now = System.currentTimeMillis()
        // A place whose sunset is 15–22 minutes away now.
        val lat = 39.0
        val lng = (-1800..1800).map { it / 10.0 }.first { x ->
            val s = SunCalc.sunTimes(now, lat, x).sunset ?: return@first false
            s - now in 15 * 60_000L..22 * 60_000L
        }
        fun at(north: Double) = lat + north / M_PER_DEG
        val lngPerM = 1 / (M_PER_DEG * cos(Math.toRadians(lat)))
        val routeId = runBlocking {
            val id = dao.insertRoute(RouteEntity(name = "Akşam yürüyüşü", startTime = now - 30 * 60_000L)).toInt()
            for (i in 0..4) dao.insertRoutePoint(RoutePointEntity(0, id, at(i * 60.0), lng, 0.0, now - (25 - i * 5) * 60_000L))
            dao.insertArea(AreaEntity(name = "Koru", color = 0, alertMode = AREA_ALERT_EXIT, points = encodeLatLngs(listOf(
                at(-100.0) to lng - 200 * lngPerM, at(400.0) to lng - 200 * lngPerM,
                at(400.0) to lng + 200 * lngPerM, at(-100.0) to lng + 200 * lngPerM,
            ))))
            dao.insertMarker(MarkerEntity(title = "Pınar", note = "", latitude = at(500.0), longitude = lng,
                iconType = "water", proximityAlert = true))
            id
        }

        // The app starts with the route still open: the service comes back and keeps it.
        val first = ActivityScenario.launch(MainActivity::class.java)
        val svc1 = service(TrackingService.ACTION_RESUME)
        until("route resumed") { ongoingText()?.startsWith("Akşam yürüyüşü •") == true }
        fix(at(300.0), lng, 0.0, -120_000L)   // inside the area, 300 m from the start
        until("sunset and return warnings") {
            titles().containsAll(listOf("↩ Şimdi dönmelisin")) && titles().any { it.startsWith("Gün batımına ") }
        }
        // The card's return and sunset lines, and "Başlangıca dön" opens the guide back.
        until("card lines") { shows("↩ Dönüş ≈") && shows("🌇 Gün batımı") }
        compose.onNodeWithContentDescription("Başlangıca dön").performClick()
        compose.onNodeWithContentDescription("Kaydiyeti sonlandır").assertExists()
        assertNull(titles().firstOrNull { it.contains("DIŞINA") || it.contains("yakınındasın") })

        // The system kills the service; the next start resumes the same route.
        svc1.destroy()
        first.close()
        // With its process the dead service's notification goes too.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        ActivityScenario.launch(MainActivity::class.java).use {
            val svc2 = service(TrackingService.ACTION_RESUME)
            until("resumed again") { ongoingText()?.startsWith("Akşam yürüyüşü •") == true }
            // A minute on (the jump filter compares with the stored point's time): out of the area, 40 m from the note.
            fix(at(460.0), lng, 0.0, 60_000L)
            until("area exit and note alerts") {
                titles().contains("\u26a0\ufe0f \"Koru\" alanının DIŞINA çıktın") && titles().contains("📍 \"Pınar\" yakınındasın")
            }
            until("points kept on one route") { runBlocking { dao.getPointsForRoute(routeId) }.size == 7 }
            assertEquals(routeId, runBlocking { dao.getActiveRoute() }?.id)
            svc2.destroy()
        }
    }

    // --- helpers ---

    private fun fromDrawer(item: String) {
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** The next intent the app sent to TrackingService, checked to carry [action]. */
    private fun sent(action: String): Intent {
        var intent: Intent? = null
        until("service intent $action") {
            intent = shadowOf(app).nextStartedService
            intent != null
        }
        assertEquals(action, intent!!.action)
        return intent!!
    }

    /** The service as the system runs it for the next intent the app sent. */
    private fun service(action: String): ServiceController<TrackingService> =
        Robolectric.buildService(TrackingService::class.java, sent(action)).create().startCommand(0, 1)

    /** A GPS fix, [ageMs] off now, fed through the host's LocationManager. */
    private fun fix(lat: Double, lng: Double, alt: Double, ageMs: Long) {
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; altitude = alt; accuracy = 5f
            time = System.currentTimeMillis() + ageMs
            elapsedRealtimeNanos = (HOUR_MS + ageMs) * 1_000_000
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun titles() = notifications().mapNotNull { it.extras.getString(Notification.EXTRA_TITLE) }

    private fun ongoingText(): String? = notifications()
        .firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "● Rota kaydediliyor" }
        ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** MapScreenFinishedCheck looks at the route list 1.2 s after the stop. */
    private fun afterFinishedCheck(what: String, cond: () -> Boolean) = until(what) {
        compose.mainClock.advanceTimeBy(100)
        cond()
    }

    private fun until(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; notifications: ${titles()}" }
            Thread.sleep(20)
        }
    }

    /**
     * A place where the stand-in forecasts heavy rain within the next two hours (the rule of
     * WeatherStore.upcomingAlert), found with one multi-point forecast request.
     */
    private fun rainyPlace(): Pair<Double, Double> {
        val places = (0..24).flatMap { a -> (0..12).map { b -> 36.0 + a * 0.25 to 26.0 + b } }
        val url = "https://api.open-meteo.com/v1/forecast?latitude=" + places.joinToString(",") { "%.2f".format(java.util.Locale.US, it.first) } +
            "&longitude=" + places.joinToString(",") { "%.1f".format(java.util.Locale.US, it.second) } +
            "&hourly=precipitation,precipitation_probability&forecast_days=2&timeformat=unixtime"
        val all = JSONArray(URL(url).readText())
        val now = System.currentTimeMillis()
        val i = places.indices.first { p ->
            val h = all.getJSONObject(p).getJSONObject("hourly")
            val t = h.getJSONArray("time"); val mm = h.getJSONArray("precipitation"); val pr = h.getJSONArray("precipitation_probability")
            (0 until t.length()).any { k ->
                val ms = t.getLong(k) * 1000
                ms > now - 30 * 60_000L && ms <= now + 2 * 3_600_000L &&
                    (mm.getDouble(k) >= 3.0 || (pr.getInt(k) >= 80 && mm.getDouble(k) >= 1.0))
            }
        }
        return places[i]
    }

    private companion object {
        const val M_PER_DEG = 111_320.0
        const val HOUR_MS = 3_600_000L
    }
}
