package com.lormevik.dogagunlugu.utils

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

/**
 * Yer arama: yazılan koordinat ("41.0123, 28.9876") uygulamada çözülür, yer adı Photon (Komoot,
 * OpenStreetMap verisi) ile aranır.
 */
object PlaceSearch {

    private val COORD = Regex("""^\s*(-?\d{1,2}(?:\.\d+)?)\s*[,;\s]\s*(-?\d{1,3}(?:\.\d+)?)\s*$""")

    /** "enlem, boylam" (ondalık, nokta ile) metnini konuma çevirir; geçersiz veya aralık dışıysa null. */
    fun parseCoordinates(text: String): LatLng? {
        val m = COORD.matchEntire(text) ?: return null
        val lat = m.groupValues[1].toDouble()
        val lng = m.groupValues[2].toDouble()
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return LatLng(lat, lng)
    }

    /** Koordinat ise tek sonuç; değilse Photon'un bulduğu yerler. Ağ hatasında null. */
    suspend fun search(query: String, limit: Int = 8): List<SearchResult>? {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        parseCoordinates(q)?.let { return listOf(SearchResult(Geo.formatLatLng(it.latitude, it.longitude), "Koordinat", it)) }
        return withContext(Dispatchers.IO) {
            try {
                val c = URL("https://photon.komoot.io/api/?q=" + URLEncoder.encode(q, "UTF-8") + "&limit=$limit")
                    .openConnection() as HttpURLConnection
                val text = try {
                    c.connectTimeout = 15000; c.readTimeout = 20000
                    c.setRequestProperty("User-Agent", Http.USER_AGENT)
                    if (c.responseCode !in 200..299) return@withContext null
                    c.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    c.disconnect()
                }
                val features = JSONObject(text).getJSONArray("features")
                (0 until features.length()).mapNotNull { i ->
                    val f = features.getJSONObject(i)
                    val xy = f.optJSONObject("geometry")?.optJSONArray("coordinates") ?: return@mapNotNull null
                    val p = f.optJSONObject("properties") ?: JSONObject()
                    // GeoJSON sırası boylam, enlem.
                    val at = LatLng(xy.getDouble(1), xy.getDouble(0))
                    val name = p.optString("name").ifEmpty { Geo.formatLatLng(at.latitude, at.longitude) }
                    val details = listOf("county", "state", "country").map { p.optString(it) }
                        .filter { it.isNotEmpty() && it != name }.distinct().joinToString(", ")
                    SearchResult(name, details, at)
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
