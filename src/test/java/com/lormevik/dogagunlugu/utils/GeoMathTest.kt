/*
 * Checks the sun-time, polygon, area-format and coordinate-format helpers against worked values
 * for Istanbul, Svalbard, a 100 m square and the equator. Sun times are built from a noon UTC
 * timestamp, then turned back into fractional UTC hours so they can be compared within a
 * tolerance.
 */
package com.lormevik.dogagunlugu.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

/** Sun times, area measuring and coordinate formats: the rules the map's tools show. */
class GeoMathTest {
    /**
     * Builds noon UTC on a date given with a 1-based month. clear() zeroes seconds and
     * milliseconds, so the result is exact.
     */
    private fun utc(y: Int, m: Int, d: Int): Long = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        .apply { clear(); set(y, m - 1, d, 12, 0) }.timeInMillis

    /**
     * Gives a fractional hour, so 04:08 UTC becomes 4 + 8/60 ≈ 4.13.
     */
    private fun hourUtc(ms: Long): Double = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        .apply { timeInMillis = ms }.let { it.get(Calendar.HOUR_OF_DAY) + it.get(Calendar.MINUTE) / 60.0 }

    @Test
    fun sunTimesForIstanbulAtEquinoxAndPolarDays() {
        val day = utc(2024, 3, 20)
        val t = SunCalc.sunTimes(day, 41.01, 28.97)
        // Published times: sunrise 07:08 and sunset 19:18 local (UTC+3).
        assertEquals(4.13, hourUtc(t.sunrise!!), 0.1)
        assertEquals(16.30, hourUtc(t.sunset!!), 0.1)
        // The sunrise must fall in the 12 hours before the noon timestamp passed in, which is the
        // morning of that same day.
        assertTrue(t.sunrise!! in (day - 12 * 3600_000L)..day)
        // Svalbard: midnight sun in June, polar night in December.
        assertNull(SunCalc.sunTimes(utc(2024, 6, 21), 78.2, 15.6).sunset)
        assertNull(SunCalc.sunTimes(utc(2024, 12, 21), 78.2, 15.6).sunrise)
    }

    @Test
    fun areaPerimeterAndContainmentOfASquare() {
        // About 100 m × 100 m near Istanbul.
        val dLat = 100.0 / 111_195.0
        // A degree of longitude shrinks by cos(latitude), which is about 0.755 at 41°. Widening
        // dLng by that factor keeps the east side 100 m long as well.
        val dLng = dLat / kotlin.math.cos(Math.toRadians(41.0))
        val sq = listOf(41.0 to 29.0, 41.0 + dLat to 29.0, 41.0 + dLat to 29.0 + dLng, 41.0 to 29.0 + dLng)
        assertEquals(10_000.0, AreaMath.area(sq), 100.0)
        // Reversing the point order must still give the same positive area.
        assertEquals(10_000.0, AreaMath.area(sq.reversed()), 100.0)
        assertEquals(400.0, AreaMath.perimeter(sq), 2.0)
        // An open path drops the closing edge, so three sides of 100 m give 300 m.
        assertEquals(300.0, AreaMath.perimeter(sq, closed = false), 2.0)
        assertEquals(0.0, AreaMath.area(sq.take(2)), 0.0)
        assertTrue(AreaMath.contains(sq, 41.0 + dLat / 2, 29.0 + dLng / 2))
        assertFalse(AreaMath.contains(sq, 41.0 + 2 * dLat, 29.0))
        // The centre of a 100 m square is 50 m from every side.
        assertEquals(50.0, AreaMath.distanceToEdge(sq, 41.0 + dLat / 2, 29.0 + dLng / 2), 1.0)
    }

    @Test
    fun areaIsShownInSquareMetresHectaresOrSquareKilometresWithDonum() {
        // The expected strings use decimal commas and imply 1000 m² to a dönüm, so 850 m² is 0,85
        // dönüm.
        assertEquals("850 m² (0,85 dönüm)", AreaMath.formatArea(850.0))
        assertEquals("2,50 ha (25,0 dönüm)", AreaMath.formatArea(25_000.0))
        assertEquals("1,50 km² (1500 dönüm)", AreaMath.formatArea(1_500_000.0))
    }

    @Test
    fun coordinatesAsDmsAndUtm() {
        // A negative longitude gets B and a north latitude gets K. The next line shows that zero
        // counts as north and east (K, D).
        assertEquals("41°30'00.0\"K 2°15'00.0\"B", CoordFormat.dms(41.5, -2.25))
        assertEquals("0°00'00.0\"K 0°00'00.0\"D", CoordFormat.dms(0.0, 0.0))
        // On a zone's central meridian at the equator: the false easting, no northing.
        assertEquals("31N 500000 0", CoordFormat.utm(0.0, 3.0))
        // Southern hemisphere gets the 10,000 km false northing.
        val south = CoordFormat.utm(-1.0, 3.0).split(" ")
        assertEquals(listOf("31M", "500000"), south.take(2))
        // At 1° south the point is about 110.6 km below the equator, so 10,000,000 − 110,600 ≈
        // 9,889,400.
        assertEquals(9_889_400.0, south[2].toDouble(), 100.0)
        // UTM stops at 84°N, so 84.5° gives a dash.
        assertEquals("—", CoordFormat.utm(84.5, 10.0))
    }
}
