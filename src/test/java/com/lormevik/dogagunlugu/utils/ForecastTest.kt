package com.lormevik.dogagunlugu.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Nature warnings shown with the 3-day forecast. */
class ForecastTest {
    private val hour = 3_600_000L

    private fun h(inHours: Int, temp: Double? = 15.0, code: Int? = 1, prob: Int? = 10, gust: Double? = 10.0) =
        HourForecast(System.currentTimeMillis() + inHours * hour, temp, code, prob, 0.0, 5.0, gust, 180, true)

    private fun warnings(vararg hours: HourForecast): List<String> {
        val now = System.currentTimeMillis()
        val cur = WeatherSnapshot(now, 41.0, 29.0, 15.0, null, null, null, null, null, null, null, null, 1)
        return Forecast(now, 41.0, 29.0, cur, hours.toList(), emptyList()).warnings()
    }

    @Test
    fun warningsComeInFixedOrderForTheNext24Hours() {
        val w = warnings(
            h(1, temp = 36.0), h(2, gust = 55.0), h(3, code = 73, prob = 80),
            h(4, code = 95, prob = 90), h(5, temp = -1.0)
        )
        assertEquals(5, w.size)
        assertTrue(w[0].startsWith("⛈️ Gök gürültülü fırtına"))
        // The storm hour is not reported again as precipitation; snow codes say "Kar".
        assertTrue(w[1].startsWith("🌨️ Kar ihtimali yüksek") && w[1].endsWith(", %80)"))
        assertTrue(w[2].startsWith("💨 Kuvvetli rüzgar: 55 km/sa"))
        assertTrue(w[3].startsWith("🥶 Don riski: -1°"))
        assertTrue(w[4].startsWith("🥵 Aşırı sıcak: 36°"))
    }

    @Test
    fun quietHoursMissingValuesAndFarHoursGiveNoWarning() {
        // Just under every threshold, or values missing.
        assertEquals(emptyList<String>(), warnings(
            h(1, temp = 34.9, code = 94, prob = 59, gust = 49.9),
            h(2, temp = null, code = null, prob = null, gust = null)
        ))
        // A storm two days out, or two hours ago, is outside the window.
        assertEquals(emptyList<String>(), warnings(h(48, code = 95), h(-2, temp = -5.0)))
        // Rain (not snow) at 60 %.
        assertEquals(listOf("🌧️ Yağış"), warnings(h(6, code = 61, prob = 60)).map { it.substringBefore(" ihtimali") })
    }
}
