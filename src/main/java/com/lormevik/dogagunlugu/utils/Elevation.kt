/*
 * Looks up ground elevation for latitude/longitude pairs from the Open-Meteo elevation endpoint on
 * the IO dispatcher. Points go out in batches of 100 as comma-joined coordinate lists. Answers are
 * appended in request order, and the list is returned only if its length equals the input count.
 * Any network or JSON exception yields null, and empty input yields an empty list without a
 * request.
 */
package com.lormevik.dogagunlugu.utils

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Open-Meteo yükseklik servisinden noktaların rakımını getirir.
 * Hata olursa ya da dönen değer sayısı nokta sayısını tutmazsa null döner.
 */
object Elevation {

    /**
     * In each pair, first is latitude and second is longitude. On success, result[i] belongs to
     * points[i].
     */
    suspend fun lookup(points: List<Pair<Double, Double>>): List<Double>? =
        withContext(Dispatchers.IO) {
            if (points.isEmpty()) return@withContext emptyList()
            val out = ArrayList<Double>()
            try {
                // Noktaları 100'erlik parçalar halinde sorgula.
                for (batch in points.chunked(100)) {
                    // Locale.US keeps a dot as the decimal separator, so a comma can only separate
                    // points. For example, 41.0 becomes "41.00000".
                    val lat = batch.joinToString(",") { "%.5f".format(Locale.US, it.first) }
                    val lon = batch.joinToString(",") { "%.5f".format(Locale.US, it.second) }
                    val conn = (URL("https://api.open-meteo.com/v1/elevation?latitude=$lat&longitude=$lon")
                        .openConnection() as HttpURLConnection).apply {
                        connectTimeout = 10_000
                        readTimeout = 15_000
                        setRequestProperty("User-Agent", Http.USER_AGENT)
                    }
                    try {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        val arr = JSONObject(body).getJSONArray("elevation")
                        for (i in 0 until arr.length()) {
                            // Missing or non-numeric values become 0.0, so a returned zero can
                            // mean the elevation is unknown.
                            val v = arr.optDouble(i, 0.0)
                            out.add(if (v.isNaN()) 0.0 else v)
                        }
                    } finally {
                        // Disconnecting in finally releases the connection even when reading or
                        // parsing throws.
                        conn.disconnect()
                    }
                }
                // Catches any response holding fewer or more values than the points requested.
                if (out.size == points.size) out else null
            } catch (_: Exception) {
                null
            }
        }
}
