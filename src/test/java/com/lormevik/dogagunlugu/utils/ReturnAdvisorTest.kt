package com.lormevik.dogagunlugu.utils

import com.lormevik.dogagunlugu.data.RoutePointEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** "Geri dön" advice: walking back along the recorded route before dark. */
class ReturnAdvisorTest {
    private val noonUtc = 1_710_936_000_000L   // 2024-03-20 12:00 UTC; Istanbul sunset ≈ 16:18 UTC
    private val stepDeg = 0.00091              // about 101 m of latitude near 41°N
    private val hour = 3_600_000L

    // 25 steps north at one step a minute (≈ 6.06 km/h moving), ending at noon.
    private val route = (0..25).map {
        RoutePointEntity(routeId = 1, latitude = 41.0 + it * stepDeg, longitude = 29.0,
            altitude = 0.0, timestamp = noonUtc - (25 - it) * 60_000L)
    }
    private val endLat = route.last().latitude

    @Test
    fun adviceWithDaylightLeftCloseToDarkAndAfterDark() {
        val early = ReturnAdvisor.advise(route, endLat, 29.0, noonUtc)!!
        // The whole route back at the 6 km/h cap, plus 10 %.
        assertEquals(route.let { RouteAnalysis.analyze(it).distance }, early.remainingMeters, 1f)
        assertEquals(early.remainingMeters / 1000.0 / 6.0 * hour * 1.1, early.returnMs.toDouble(), 1000.0)
        assertTrue(early.marginMs!! > 3 * hour)
        assertFalse(early.urgent)
        assertTrue(early.text().startsWith("↩ Dönüş ≈ 27 dk ("))
        assertTrue(early.text().endsWith(" önce"))

        // Back after sunset: negative margin, urgent.
        val late = ReturnAdvisor.advise(route, endLat, 29.0, noonUtc + 4 * hour)!!
        assertTrue(late.marginMs!! < 0)
        assertTrue(late.urgent)
        assertTrue(late.text().contains("karanlık çöktükten") && late.text().endsWith("sonra!"))

        // Back before sunset but with under 30 minutes to spare: still urgent.
        val tight = ReturnAdvisor.advise(route, endLat, 29.0, noonUtc + 3 * hour + 40 * 60_000L)!!
        assertTrue(tight.marginMs!! in 0 until 30 * 60_000L)
        assertTrue(tight.urgent)

        // Sunset over three hours ago: no margin at all.
        val night = ReturnAdvisor.advise(route, endLat, 29.0, noonUtc + 8 * hour)!!
        assertNull(night.sunsetAt)
        assertNull(night.marginMs)
        assertFalse(night.urgent)
        assertFalse(night.text().contains("•"))

        assertNull(ReturnAdvisor.advise(route.take(4), endLat, 29.0, noonUtc))
    }

    @Test
    fun backtrackGuidesBackFromTheNearestPoint() {
        // Standing beside step 10, 20 m off the track: guided to about 25 m behind it (step 9).
        val off20 = 20.0 / 84_000.0   // degrees of longitude near 41°N
        val g = Backtrack.guide(route, route[10].latitude, 29.0 + off20)!!
        assertEquals(20f, g.offTrackMeters, 1f)
        assertEquals(20f + RouteAnalysis.analyze(route.take(11)).distance, g.remainingMeters, 2f)
        assertEquals(route[9].latitude, g.nextLat, 0.0)
        assertEquals(12, g.path.size)
        assertEquals(route[0].latitude to route[0].longitude, g.path.last())

        // Over 30 m off the track: guided to the nearest point first.
        val far = Backtrack.guide(route, route[10].latitude, 29.0 + 3 * off20)!!
        assertEquals(route[10].latitude, far.nextLat, 0.0)

        assertNull(Backtrack.guide(route.take(1), 41.0, 29.0))
    }
}
