package com.lormevik.dogagunlugu.utils

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.data.WeatherHourEntity
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.ui.components.DayAgg
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** The weather cache's range and freshness, the day summary, and the POI tile cache. */
@RunWith(RobolectricTestRunner::class)
class WeatherRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dao get() = (app as DogaGunluguApp).database.mapDao()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        freshInstall(app)
        server = StandInServer.start()
        StandInServer.routePublicHosts()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun refreshStoresHourlyRowsPerCellAndSkipsTheNetworkWhileFresh() = runBlocking {
        val first = WeatherStore.refresh(app, dao, 41.0, 29.0, force = false)
        // No history yet: 25 days back, today and 15 ahead, 24 parsed hours each.
        assertTrue(first.ok && !first.fromCache)
        assertEquals(41 * 24, first.rows)
        val rows = WeatherStore.hours(dao, 41.0, 29.0, 0, Long.MAX_VALUE)
        assertEquals(41 * 24, rows.size)
        assertTrue(rows.zipWithNext().all { (a, b) -> b.time - a.time == 3_600_000L })
        assertTrue(rows.all { it.temp != null && it.cell == "41.00_29.00" } && rows.any { it.isDay } && rows.any { !it.isDay })
        assertEquals(41.0 to 29.0, WeatherStore.lastLocation(app))
        // A point in the same 0.05° cell within the hour comes from the cache.
        val again = WeatherStore.refresh(app, dao, 41.01, 29.02, force = false)
        assertTrue(again.ok && again.fromCache)
        // Forced, with the history complete: only yesterday onward (17 days) is asked for.
        assertEquals(17 * 24, WeatherStore.refresh(app, dao, 41.0, 29.0, force = true).rows)
    }

    @Test
    fun dayAggregateUsesGustElseWindAndDaytimeCodes() {
        fun h(temp: Double?, precip: Double?, prob: Int?, wind: Double?, gust: Double?, code: Int?, isDay: Boolean, hum: Int?) =
            WeatherHourEntity("c", 0, 0.0, 0.0, temp, null, hum, precip, prob, code, null, null, wind, null, gust, isDay, 0)
        val night = h(5.0, null, 10, 45.0, null, 95, false, 90)
        val a = DayAgg(0, listOf(night, h(12.0, 1.5, null, 10.0, 30.0, 61, true, 60), h(null, 0.5, 70, null, null, 2, true, null)))
        assertEquals(listOf(12.0, 5.0, 2.0), listOf(a.tMax, a.tMin, a.precip))
        assertEquals(listOf(70, 60, 90), listOf(a.probMax, a.humMin, a.humMax))
        // The night hour has no gust, so its wind counts; its storm code does not, as day hours exist.
        assertEquals(45.0, a.gustMax)
        assertEquals(61, a.code)
        assertEquals(95, DayAgg(0, listOf(night)).code)
        val empty = DayAgg(0, emptyList())
        assertNull(empty.tMax)
        assertNull(empty.code)
        assertEquals(0.0, empty.precip, 0.0)
    }

    @Test
    fun poiTilesAreFetchedOnceWhileFreshAndWideAreasAreSkipped() = runBlocking {
        // 100 stale tiles: nothing is fetched.
        assertEquals(0, Pois.loadArea(app, dao, 42.0, 41.05, 30.0, 29.05))
        assertTrue(dao.getAllPois().first().isEmpty())
        assertEquals(1, Pois.loadArea(app, dao, 41.08, 41.02, 29.08, 29.02))
        val pois = dao.getAllPois().first()
        assertTrue(pois.isNotEmpty())
        assertTrue(pois.all { it.osmId[0] in "nw" && Pois.emoji(it.type) != "📍" && it.lat in 41.0..41.1 && it.lng in 29.0..29.1 })
        // The same tile again while fresh: no fetch.
        assertEquals(0, Pois.loadArea(app, dao, 41.08, 41.02, 29.08, 29.02))
        Pois.clearTiles(app)
        assertEquals(1, Pois.loadArea(app, dao, 41.08, 41.02, 29.08, 29.02))
        assertFalse(dao.getAllPois().first().size > pois.size)
    }
}
