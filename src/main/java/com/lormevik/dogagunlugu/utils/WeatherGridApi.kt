/*
 * Fetches one day's hourly forecast for a rows-by-cols lattice of points in a single Open-Meteo
 * request on the IO dispatcher, and packs it into a WeatherGrid. Points are generated row by row
 * and sent as comma-separated latitude and longitude lists. The response objects are read back in
 * the same order, so object index equals row*cols + col. Any network, HTTP or parsing failure, or
 * a point-count mismatch, yields null.
 */
package com.lormevik.dogagunlugu.utils

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Open-Meteo çok noktalı (lat/lng listesi) isteğiyle hava ızgarası: [rows]×[cols]
 * noktadan seçili günün saatlik sıcaklık/yağış/bulutluluk/rüzgâr/nem/hava kodu.
 * Ağ yoksa/hata olursa null döner.
 */
internal object WeatherGridApi {

    /**
     * The order of these names does not matter when parsing, since each variable is looked up by
     * name.
     */
    private const val VARS =
        "temperature_2m,precipitation,cloud_cover,wind_speed_10m,wind_direction_10m,relative_humidity_2m,weather_code"

    suspend fun fetch(
        north: Double, south: Double, east: Double, west: Double,
        dayMs: Long, rows: Int = 7, cols: Int = 6,
    ): WeatherGrid? = withContext(Dispatchers.IO) {
        try {
            // SimpleDateFormat uses the device's default time zone, so dayMs selects a local
            // calendar date. That date bounds both start_date and end_date, giving one day of
            // hours.
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(dayMs))
            // Noktaları satır sırasıyla (lat dış, lng iç) üret.
            val lats = ArrayList<Double>()
            val lngs = ArrayList<Double>()
            for (r in 0 until rows) for (c in 0 until cols) {
                // Uses the same spacing as WeatherGrid.lat. With north=41, south=40 and rows=7,
                // row 3 gives 41 - 1*3/6 = 40.5.
                lats += north - (north - south) * r / (rows - 1).coerceAtLeast(1)
                lngs += west + (east - west) * c / (cols - 1).coerceAtLeast(1)
            }
            // Locale.US keeps the decimal separator a dot, so it cannot clash with the list
            // commas. timeformat=unixtime returns seconds.
            val url = "https://api.open-meteo.com/v1/forecast" +
                "?latitude=" + lats.joinToString(",") { "%.3f".format(Locale.US, it) } +
                "&longitude=" + lngs.joinToString(",") { "%.3f".format(Locale.US, it) } +
                "&hourly=$VARS" +
                "&start_date=$day&end_date=$day&timeformat=unixtime&timezone=auto" +
                "&wind_speed_unit=kmh"
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 10_000; c.readTimeout = 25_000; c.setRequestProperty("User-Agent", Http.USER_AGENT)
                // A non-2xx status returns null early, and the finally block still disconnects.
                if (c.responseCode !in 200..299) return@withContext null
                val text = c.inputStream.bufferedReader().use { it.readText() }
                // Çoklu nokta → JSON dizisi; tek nokta → düz nesne: ikisini de bir listeye indir.
                val objs = text.trim().let { t ->
                    if (t.startsWith("[")) {
                        val arr = JSONArray(t); List(arr.length()) { i -> arr.getJSONObject(i) }
                    } else listOf(JSONObject(t))
                }
                // A count mismatch would misalign objects with lattice points, so the whole grid
                // is rejected.
                if (objs.size != rows * cols) return@withContext null
                val times = objs[0].getJSONObject("hourly").getJSONArray("time")
                // Hours are taken from the first point only and converted from seconds to
                // milliseconds. Every point's index t is read against this list.
                val ts = (0 until times.length()).map { times.getLong(it) * 1000L }
                fun grid(name: String): Array<DoubleArray> = Array(ts.size) { t ->
                    DoubleArray(objs.size) { ob ->
                        val arr = objs[ob].getJSONObject("hourly").optJSONArray(name)
                        // A missing variable, a short array or a JSON null becomes NaN, so NaN
                        // marks a cell with no data.
                        if (arr == null || t >= arr.length() || arr.isNull(t)) Double.NaN else arr.optDouble(t)
                    }
                }
                WeatherGrid(
                    day, rows, cols, north, south, east, west, ts,
                    grid("temperature_2m"), grid("precipitation"), grid("cloud_cover"),
                    grid("wind_speed_10m"), grid("wind_direction_10m"),
                    grid("relative_humidity_2m"), grid("weather_code"),
                )
            } finally { c.disconnect() }
        } catch (e: Exception) {
            // Any exception, including malformed JSON or a missing hourly or time key, becomes
            // null instead of propagating.
            null
        }
    }
}
