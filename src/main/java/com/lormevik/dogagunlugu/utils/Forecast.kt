/*
 * Holds one weather fetch for a location (a current snapshot plus hourly and daily forecasts) and
 * turns the hourly list into short warning strings. warnings() reads only the hourly list and the
 * clock. It filters to a window around now, then runs five checks in a fixed order.
 */
package com.lormevik.dogagunlugu.utils

import kotlin.math.roundToInt

/** İleriye dönük doğa uyarıları: fırtına, yağış/kar, kuvvetli rüzgar, don, aşırı sıcak. */
class Forecast(
    val fetchedAt: Long,
    val lat: Double,
    val lng: Double,
    val current: WeatherSnapshot,
    val hourly: List<HourForecast>,
    val daily: List<DayForecast>
) {
    /**
     * Each check adds at most one string, so the result has zero to five entries, in the order
     * storm, precipitation, wind, frost, heat.
     */
    fun warnings(): List<String> {
        val now = System.currentTimeMillis()
        // Son 1 saat ile önümüzdeki 24 saat arasındaki saatlik tahminler
        val w = hourly.filter { it.time >= now - 3_600_000L && it.time <= now + 86_400_000L }
        val out = mutableListOf<String>()
        // Takes the earliest hour with code 95 or above. A null code counts as 0 and never
        // triggers this.
        w.firstOrNull { (it.code ?: 0) >= 95 }?.let { out += "⛈️ Gök gürültülü fırtına bekleniyor (${Weather.hour(it.time)})" }
        // Storm-coded hours are skipped, so this reports the first other hour with probability 60
        // or more. For example, code 73 at 70 gives the snow text with "%70".
        w.firstOrNull { (it.precipProb ?: 0) >= 60 && (it.code ?: 0) < 95 }?.let { h ->
            val snow = (h.code ?: 0) in 71..77 || (h.code ?: 0) in 85..86
            out += "${if (snow) "🌨️ Kar" else "🌧️ Yağış"} ihtimali yüksek (${Weather.hour(h.time)}, %${h.precipProb})"
        }
        // A null gust counts as 0.0. For example, a peak of 62.4 passes the 50 threshold and is
        // shown as 62.
        w.maxByOrNull { it.gustKmh ?: 0.0 }?.let { h ->
            if ((h.gustKmh ?: 0.0) >= 50) out += "💨 Kuvvetli rüzgar: ${(h.gustKmh ?: 0.0).roundToInt()} km/sa'e varan esinti (${Weather.hour(h.time)})"
        }
        // A null temperature counts as 99.0, so it is never the minimum unless all are null, and
        // then it fails the ≤0 test. For example, -2.6 is shown as -3°.
        w.minByOrNull { it.temp ?: 99.0 }?.let { h ->
            if ((h.temp ?: 99.0) <= 0) out += "🥶 Don riski: ${(h.temp ?: 0.0).roundToInt()}° (${Weather.hour(h.time)})"
        }
        // The mirror of the frost check: a null counts as -99.0, and 35 or above triggers the
        // warning.
        w.maxByOrNull { it.temp ?: -99.0 }?.let { h ->
            if ((h.temp ?: -99.0) >= 35) out += "🥵 Aşırı sıcak: ${(h.temp ?: 0.0).roundToInt()}° (${Weather.hour(h.time)})"
        }
        return out
    }
}
