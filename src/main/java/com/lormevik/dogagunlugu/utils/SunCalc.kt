/*
 * Estimates one day's sunrise and sunset as UTC epoch milliseconds. sunTimes takes the UTC
 * day-of-year and UTC midnight of the given instant. The local calc function runs the same
 * trigonometric chain with a rising or setting branch and yields an hour of day in UTC. That hour
 * is added to midnight, and a null result passes through as a null SunTimes field.
 */
package com.lormevik.dogagunlugu.utils

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/** Basit güneş doğuş/batış hesabı. */
object SunCalc {
    private fun rad(d: Double) = d * PI / 180.0
    private fun deg(r: Double) = r * 180.0 / PI

    /** dateMs o güne düşen herhangi bir an (UTC). lat/lng derece. */
    fun sunTimes(dateMs: Long, lat: Double, lng: Double): SunTimes {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = dateMs }
        val n = cal.get(Calendar.DAY_OF_YEAR)
        val dayStartUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = dateMs; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        fun calc(rising: Boolean): Double? {
            val zenith = 90.833
            val lngHour = lng / 15.0
            // The t value is the day number at a nominal 06:00 or 18:00 local time. With lng 30,
            // lngHour is 2, so rising t = n + 4/24.
            val t = n + ((if (rising) 6.0 else 18.0) - lngHour) / 24.0
            val M = 0.9856 * t - 3.289
            var L = M + 1.916 * sin(rad(M)) + 0.020 * sin(rad(2 * M)) + 282.634
            // Wraps the angle into [0, 360); for example, -30 becomes 330.
            L = ((L % 360.0) + 360.0) % 360.0
            var RA = deg(atan(0.91764 * tan(rad(L))))
            RA = ((RA % 360.0) + 360.0) % 360.0
            // atan returns only a principal value, so RA is shifted into L's 90-degree quadrant.
            val Lq = floor(L / 90.0) * 90.0
            val RAq = floor(RA / 90.0) * 90.0
            RA += (Lq - RAq)
            RA /= 15.0
            val sinDec = 0.39782 * sin(rad(L))
            val cosDec = cos(asin(sinDec))
            val cosH = (cos(rad(zenith)) - sinDec * sin(rad(lat))) / (cosDec * cos(rad(lat)))
            // A cosH outside [-1, 1] has no acos.
            if (cosH > 1 || cosH < -1) return null // kutupta gün var/yok
            var H = if (rising) 360.0 - deg(acos(cosH)) else deg(acos(cosH))
            H /= 15.0
            val T = H + RA - 0.06571 * t - 6.622
            var ut = T - lngHour
            ut = ((ut % 24.0) + 24.0) % 24.0
            return ut // saat (UTC)
        }
        // Converts the hour to milliseconds; 6.5 h becomes 23400000.
        val sunrise = calc(true)?.let { dayStartUtc + (it * 3600000.0).toLong() }
        val sunset  = calc(false)?.let { dayStartUtc + (it * 3600000.0).toLong() }
        return SunTimes(sunrise, sunset)
    }
}
