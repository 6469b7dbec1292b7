/*
 * Robolectric tests that drive MainActivity through Compose semantics and raw MapView touch
 * events. They check the route list and detail with km splits, GPX sharing, route planning with
 * and without network heights, the long-press place sheet, statistics and the feed. Routes, points
 * and a marker are written straight through the DAO before each launch, all timed from t0. The
 * helpers wait by polling while moving the main looper's clock forward. withMap and tapMap reach
 * the MapLibre map through its async callback and then idle the looper, so the projection, taps
 * and their handling finish before the next check.
 */
package com.lormevik.dogagunlugu.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.ROUTE_KIND_PLANNED
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.PublicApis
import standin.StandInServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The route jobs (list, detail, GPX, plan, feed, statistics, map taps) driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class RoutesJobsTest {
    /**
     * Built on Dispatchers.Main, so Compose effects share the main thread that until() advances
     * with the shadow looper.
     */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * Read through a getter so each use gets the application of the current test, after
     * freshInstall has reset it.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DogaGunluguApp>()
    private val dao get() = app.database.mapDao()
    /**
     * Every seeded time is an offset from this, so the GPX times and the feed order in the tests
     * can be worked out from it.
     */
    private val t0 = 1_710_936_000_000L     // 2024-03-20 12:00 UTC

    @Before
    fun setUp() {
        // Each test starts from the reset state in local mode, so no account screens come up.
        freshInstall(ApplicationProvider.getApplicationContext())
        SettingsRepository.setUserName("Ayşe")
        SettingsRepository.setWeatherAuto(false)
        AccountStore.setMode(AppMode.LOCAL)
    }

    /** A recorded walk north from 41.0, 29.0: 26 points 101 m apart, a minute apart, 5 m higher each. */
    private fun seedWalk(): Pair<Int, List<RoutePointEntity>> = runBlocking {
        // The stored totals match the points below: 25 gaps of about 101 m give 2527 m, and 25
        // steps of 5 m give 125 m of climb.
        val id = dao.insertRoute(RouteEntity(name = "Belgrad ormanı", startTime = t0, endTime = t0 + 25 * 60_000L,
            totalDistanceMeters = 2527f, elevationGain = 125f)).toInt()
        // Latitude steps of 0.00091 take the last point to 41.02275, so the line crosses 41.015,
        // where the second test taps to select it.
        dao.insertPoints((0..25).map { i ->
            RoutePointEntity(routeId = id, latitude = 41.0 + i * 0.00091, longitude = 29.0, altitude = 100.0 + 5 * i, timestamp = t0 + i * 60_000L)
        })
        // The marker lies on the walk and is stamped 600 000 ms (ten minutes) after t0, later than
        // the walk's start, which puts it first in the newest-first feed.
        dao.insertMarker(MarkerEntity(title = "Çeşme", note = "", latitude = 41.005, longitude = 29.0, iconType = "💧", routeId = id, timestamp = t0 + 600_000))
        // Returns the points as the DAO reads them back, so the GPX check compares against stored
        // values rather than the inputs.
        id to dao.getPointsForRoute(id)
    }

    /**
     * Waits on the unmerged tree, where text inside merged clickable rows can still be found, then
     * returns the merged node so clicks reach the row.
     */
    private fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        until { compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text, substring)
    }

    /**
     * Sorted by id so that index 1 is the second plan saved.
     */
    private fun planned() = runBlocking { dao.getAllRoutesOnce().filter { it.kind == ROUTE_KIND_PLANNED }.sortedBy { it.id } }

    /** Opens "Rota planla", taps [points] on the map, names the plan and saves it. */
    private fun plan(view: MapView, name: String, vararg points: LatLng) {
        // The planning page first shows its hint; the taps are sent only after that, so the map is
        // in point-adding mode when they land.
        openPage("Rota planla")
        node("Haritaya dokunarak nokta ekle")
        points.forEach { tapMap(view, it) }
        // Waits for the point counter, for example "2 nokta" after two taps, so every tap has been
        // taken before the name is typed.
        node("${points.size} nokta", substring = true)
        // The planning page is expected to have one text field, the plan's name.
        compose.onNode(hasSetTextAction()).performTextInput(name)
        compose.onNodeWithText("Kaydet").performClick()
    }

    /** Scrolls the page's list to [text] once it is there (lazy lists compose only what shows). */
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // performScrollToNode throws while the item is not composed yet, so it is retried until it
        // succeeds; onLast picks the most recently added scrollable, the page on top.
        until { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text)) }.isSuccess }
        return compose.onNodeWithText(text)
    }

    /**
     * Each poll advances the main looper by 100 ms before checking, so delayed main-thread work
     * can finish within the 10 s limit.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) {
        // Main-thread delays (the plan's selection, snackbars) run as the looper's clock moves on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        check()
    }

    private fun openPage(drawerText: String) {
        // The drawer slides in from the left, so its items have a negative left bound until the
        // animation ends; clicking earlier could miss.
        compose.onNodeWithContentDescription("Menü").performClick()
        val item = compose.onNode(hasText(drawerText, substring = true) and hasClickAction())
        compose.waitUntil(5_000) { item.fetchSemanticsNode().boundsInRoot.left >= 0f }
        item.performScrollTo().performClick()
    }

    /**
     * Walks the decor view tree depth first and keeps the last MapView it meets; the !! fails the
     * test if the screen has none.
     */
    private fun mapView(scenario: ActivityScenario<MainActivity>): MapView {
        var found: MapView? = null
        fun find(v: View) {
            if (v is MapView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) }
        }
        scenario.onActivity { find(it.window.decorView) }
        return found!!
    }

    private fun withMap(view: MapView, block: (MapLibreMap) -> Unit) {
        // The map callback is posted to the main looper, so idling it runs block before withMap
        // returns.
        view.getMapAsync { block(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A finger tap on the map view at the screen point of [at]. */
    private fun tapMap(view: MapView, at: LatLng) {
        withMap(view) { m ->
            val p = m.projection.toScreenLocation(at)
            val t = SystemClock.uptimeMillis()
            // A down and an up 50 ms apart at the same point make a short tap rather than a long
            // press.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
        }
        // Idles again so the click handling posted by the map runs before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aRecordedRouteIsListedOpenedWithSplitsAndSharedAsGpx() {
        // Only the points are kept; the route id is not needed because the route is opened by its
        // name.
        val (_, points) = seedWalk()
        ActivityScenario.launch(MainActivity::class.java).use {
            openPage("Rotalarım")
            node("Belgrad ormanı").performClick()
            // 2527 m covers two whole kilometres and part of a third, so the split list has rows
            // "1. km" to "3. km".
            scrollTo("1. km")
            scrollTo("3. km")
            compose.onNodeWithText("↑25 ↓0 m").assertExists()
            // The marker tied to the route appears in its detail; tapping it must open it with an
            // edit action.
            scrollTo("Çeşme").performClick()
            scrollTo("Düzenle")

            scrollTo(" GPX").performClick()
            var started: Intent? = null
            // The share starts an activity on the shadow application; polling keeps the first one
            // found.
            until { shadowOf(app).nextStartedActivity?.also { started = it } != null }
            assertEquals(Intent.ACTION_CHOOSER, started!!.action)
            assertEquals("GPX olarak paylaş", started!!.getCharSequenceExtra(Intent.EXTRA_TITLE))
            @Suppress("DEPRECATION")
            val send = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("application/gpx+xml", send.type)
            @Suppress("DEPRECATION")
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // Reads the shared file back through the content resolver, so the test checks the
            // bytes other apps would get.
            val gpx = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
            assertTrue(gpx.contains("<name>Belgrad ormanı</name>"))
            // Every point in recording order, with its height and UTC time.
            val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // Each track point must carry lat, lon, ele and time in this order; a point missing
            // any of them does not match, and the list comparison below then fails.
            val written = Regex("<trkpt lat=\"([0-9.]+)\" lon=\"([0-9.]+)\"><ele>([0-9.]+)</ele><time>([^<]+)</time>")
                .findAll(gpx).map { it.groupValues.drop(1) }.toList()
            assertEquals(points.map {
                // Latitude with seven decimals, the fixed longitude, altitude with one decimal and
                // the time in UTC; the list must equal the stored points one for one in order.
                listOf("%.7f".format(Locale.US, it.latitude), "29.0000000", "%.1f".format(Locale.US, it.altitude), utc.format(Date(it.timestamp)))
            }, written)
            // The last of the 26 points is 25 minutes after t0.
            assertEquals("2024-03-20T12:25:00Z", written.last()[3])
        }
    }

    @Test
    fun aPlanIsSavedWithTheStandInsHeightsOrNoneOfflineAndARouteIsSelectedByATapOnTheMap() {
        // Starting the server and routing public hosts to it makes the heights and weather come
        // from it, so the stored values can be computed in the test.
        val server = StandInServer.start()
        StandInServer.routePublicHosts()
        seedWalk()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val view = mapView(scenario)
            // Centres the camera between the seeded walk and the planned taps at zoom 13, so every
            // point tapped later is on screen.
            withMap(view) { it.cameraPosition = CameraPosition.Builder().target(LatLng(41.01, 29.0)).zoom(13.0).build() }
            // The two taps are 0.01 degrees of latitude apart, about 1.11 km.
            plan(view, "Sabah turu", LatLng(41.0, 29.005), LatLng(41.01, 29.005))
            until { planned().isNotEmpty() }
            node("Plan kaydedildi")
            // 1.1 km in steps of at most 300 m: the two taps and three points between, each with the stand-in's height.
            val pts = runBlocking { dao.getPointsForRoute(planned().single().id) }
            // 1112 m divided into steps of at most 300 m needs 4 segments, so 3 points are
            // inserted between the two taps.
            assertEquals(5, pts.size)
            pts.forEach { p ->
                val h = PublicApis.height("%.5f".format(Locale.US, p.latitude).toDouble(), "%.5f".format(Locale.US, p.longitude).toDouble())
                assertEquals(Math.round(h * 10) / 10.0, p.altitude, 0.0)
            }
            // Rules out a point saved with the 0.0 that a plan gets when no height is available.
            assertTrue(pts.all { it.altitude > 0.0 })
            // The saved plan is selected on the map.
            node("🧭 Sabah turu")

            // A long press shows the place's weather from the stand-in and offers a note there.
            withMap(view) { m ->
                val p = m.projection.toScreenLocation(LatLng(41.02, 29.02))
                // The down, one second of looper time and then the up make a press long enough to
                // count as a long press, not a tap.
                val t = SystemClock.uptimeMillis()
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, p.x, p.y, 0))
            }
            // The sheet's title gives the pressed place with five decimals.
            node("📍 41.02000, 29.02000")
            // The loading text must leave before the temperature with "°" can be expected.
            until { compose.onAllNodesWithText("Hava durumu alın", substring = true).fetchSemanticsNodes().isEmpty() }
            node("°", substring = true)
            compose.onNodeWithText("Buraya not ekle").assertExists()
            compose.onNodeWithContentDescription("Kapat").performClick()

            // Stopping the server leaves the second plan with no source for heights.
            server.stop()
            // These taps are 0.01 degrees west of the first plan's, so they do not hit the saved
            // plan's line.
            plan(view, "Akşam turu", LatLng(41.0, 28.995), LatLng(41.01, 28.995))
            until { planned().size == 2 }
            node("Plan kaydedildi (internet olmadığı için yükseklik bilgisi yok)")
            // Waits for the message to leave, so it does not cover the drawer and list used next.
            until { compose.onAllNodesWithText("Plan kaydedildi", substring = true).fetchSemanticsNodes().isEmpty() }
            // All of the second plan's points are stored with altitude 0.0.
            assertTrue(runBlocking { dao.getPointsForRoute(planned()[1].id) }.all { it.altitude == 0.0 })

            // The recorded walk is shown from the list, then a tap on its line selects it.
            openPage("Rotalarım")
            // The last toggle in the list is expected to be the recorded walk's switch for showing
            // it on the map.
            compose.onAllNodes(isToggleable()).onLast().performClick()
            compose.onNodeWithContentDescription("Kapat").performClick()
            // 41.015, 29.0 lies on the walk's line, which now runs from 41.0 to about 41.023.
            tapMap(view, LatLng(41.015, 29.0))
            node("🥾 Belgrad ormanı").performClick()
            scrollTo("Km bölümleri")
        }
    }

    @Test
    fun statisticsAddUpTheRoutesAndTheFeedSwipesFromNoteToRoute() {
        seedWalk()
        // A second route a day before t0 lasting 400 s; it has no elevation and is shorter than
        // the walk.
        runBlocking { dao.insertRoute(RouteEntity(name = "Kısa tur", startTime = t0 - 86_400_000L, endTime = t0 - 86_000_000L, totalDistanceMeters = 1500f)) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openPage("İstatistikler")
            // 2527 m plus 1500 m gives 4027 m, shown with a decimal comma as "4,03 km".
            node("2 rota • 4,03 km")
            compose.onNodeWithText("En uzun rota").assertExists()
            compose.onNodeWithText("Belgrad ormanı • 2,53 km").assertExists()
            compose.onNodeWithText("Saha notu").assertExists()
            compose.onNodeWithContentDescription("Kapat").performClick()

            openPage("Keşfet")
            // Newest first: the note (10 minutes into the walk), then the walk.
            node("💧 Çeşme")
            // The feed holds three cards: the note, the walk and the older short route.
            node("1 / 3")
            // Swipes the pager that holds the note's card from 90% of its width to 10% over one
            // second, which moves it one page.
            compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("💧 Çeşme"))).performTouchInput { swipeLeft(right * 0.9f, left + width * 0.1f, 1_000) }
            node("2 / 3")
            node("🥾 Belgrad ormanı").performClick()
            scrollTo("Km bölümleri")
        }
    }
}
