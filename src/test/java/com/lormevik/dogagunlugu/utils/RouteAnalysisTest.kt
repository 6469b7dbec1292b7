package com.lormevik.dogagunlugu.utils

import com.lormevik.dogagunlugu.data.RoutePointEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Route analysis page: totals, moving/stopped time, km splits, grades and loop detection. */
class RouteAnalysisTest {
    private val t0 = 1_710_936_000_000L     // 2024-03-20 12:00 UTC
    private val stepDeg = 0.00091            // about 101 m of latitude near 41°N

    private fun pt(step: Double, alt: Double, i: Int) =
        RoutePointEntity(routeId = 1, latitude = 41.0 + step * stepDeg, longitude = 29.0,
            altitude = alt, timestamp = t0 + i * 60_000L)

    /**
     * 25 steps north, one point a minute: climbs 5 m a step from the first step up to step 10, stays at 145 m with
     * ±2 m jitter, then goes down 5 m a step from step 21; a 5-minute stop at step 15.
     */
    private fun hike(): List<RoutePointEntity> {
        val steps = (0..15).toList() + List(5) { 15 } + (16..25).toList()
        return steps.mapIndexed { i, s ->
            val alt = when {
                s <= 1 -> 100.0 + 5 * s
                s <= 10 -> 100.0 + 5 * (s - 1)
                s <= 20 -> 145.0 + if (i % 2 == 0) 2 else -2
                else -> 145.0 - 5 * (s - 20)
            }
            pt(s.toDouble(), alt, i)
        }
    }

    @Test
    fun hikeTotalsSplitsAndGrades() {
        val a = RouteAnalysis.analyze(hike())
        assertEquals(31, a.pointCount)
        assertEquals(2527f, a.distance, 15f)
        assertEquals(a.distance, a.straightLine, 1f)
        assertFalse(a.isLoop)
        assertEquals(30 * 60_000L, a.totalMs)
        assertEquals(25 * 60_000L, a.movingMs)
        assertEquals(5 * 60_000L, a.stoppedMs)
        assertEquals(6.06, a.movingSpeedKmh, 0.05)
        assertEquals("9:53 dk/km", a.paceText)
        // Jitter under 4 m adds nothing.
        assertEquals(45f, a.gain, 0.01f)
        assertEquals(25f, a.loss, 0.01f)
        assertEquals(100.0, a.minAlt!!, 0.0)
        assertEquals(147.0, a.maxAlt!!, 0.0)
        assertEquals(4.95, a.steepestUp!!, 0.05)
        assertEquals(-4.95, a.steepestDown!!, 0.05)

        // Whole kilometres, then the 505 m tail; the stop belongs to the second split.
        assertEquals(listOf(1, 2, 3), a.splits.map { it.index })
        assertEquals(1011f, a.splits[0].distance, 6f)
        assertEquals(1011f, a.splits[1].distance, 6f)
        assertEquals(505f, a.splits[2].distance, 3f)
        assertEquals(listOf(10 * 60_000L, 15 * 60_000L, 5 * 60_000L), a.splits.map { it.durationMs })
        assertEquals(listOf(45f, 0f, 0f), a.splits.map { it.gain })
        assertEquals(listOf(0f, 0f, 25f), a.splits.map { it.loss })

        assertEquals(31, a.profile.size)
        assertEquals(a.distance to 120f, a.profile.last())
    }

    @Test
    fun loopsShortTailsAndEmptyRoutes() {
        // Out and back 5 steps: a loop. The same shape over 1.4 steps (283 m) is too short to be one.
        val outBack = (0..5).map { pt(it.toDouble(), 0.0, it) } + (4 downTo 0).mapIndexed { k, s -> pt(s.toDouble(), 0.0, 6 + k) }
        assertTrue(RouteAnalysis.analyze(outBack).isLoop)
        val short = listOf(pt(0.0, 0.0, 0), pt(1.4, 0.0, 1), pt(0.0, 0.0, 2))
        assertFalse(RouteAnalysis.analyze(short).isLoop)
        // No altitude readings: no gain, no profile, no grades.
        val flat = RouteAnalysis.analyze(outBack)
        assertTrue(flat.profile.isEmpty())
        assertEquals(null, flat.steepestUp)

        // A tail under 50 m after the last whole kilometre is dropped...
        val tail = (0..10).map { pt(it.toDouble(), 0.0, it) } + pt(10.2, 0.0, 11)
        assertEquals(1, RouteAnalysis.analyze(tail).splits.size)
        // ...unless it is the only split.
        assertEquals(1, RouteAnalysis.analyze(listOf(pt(0.0, 0.0, 0), pt(0.3, 0.0, 1))).splits.size)

        val empty = RouteAnalysis.analyze(emptyList())
        assertEquals(0f, empty.distance)
        assertFalse(empty.hasTiming)
        assertEquals("-", empty.paceText)
    }
}
