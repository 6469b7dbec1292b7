/*
 * Downloads outdoor points of interest from the Overpass API in square tiles of TILE degrees,
 * stores them through MapDao, and records each tile's download time in shared preferences.
 * loadArea lists the tiles covering a bounding box, skips those fetched within MAX_AGE, and passes
 * one query per stale tile to fetch, which parses the JSON into PoiEntity rows. A tile's timestamp
 * is written only after its rows are upserted. emoji and typeName turn the type strings that fetch
 * produces into display text, and clearTiles resets the timestamps.
 */
package com.lormevik.dogagunlugu.utils

import android.content.Context
import com.lormevik.dogagunlugu.data.MapDao
import com.lormevik.dogagunlugu.data.PoiEntity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Çevredeki faydalı noktalar: Overpass API (OpenStreetMap) üzerinden su
 * kaynakları, barınaklar, dağ evleri, kamp ve piknik yerleri. Veri 0.1×0.1°'lik
 * karolar halinde indirilip veritabanına yazılır; karolar aylık tazelenir.
 */
object Pois {

    private const val PREFS = "doga_poi_tiles"
    private const val TILE = 0.1                      // derece (≈ 11 km)
    /**
     * Thirty days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
     */
    private const val MAX_AGE = 30L * 24 * 3600 * 1000 // ≈ aylık

    fun emoji(type: String) = when (type) {
        "spring" -> "💧"
        "drinking_water", "water_point" -> "🚰"
        "shelter" -> "🛖"
        "alpine_hut", "wilderness_hut" -> "🏠"
        "camp_site" -> "⛺"
        "picnic_site" -> "🧺"
        else -> "📍"
    }

    fun typeName(type: String) = when (type) {
        "spring" -> "Su kaynağı (pınar)"
        "drinking_water" -> "İçme suyu / çeşme"
        "water_point" -> "Su noktası"
        "shelter" -> "Barınak"
        "alpine_hut" -> "Dağ evi"
        "wilderness_hut" -> "Doğa kulübesi"
        "camp_site" -> "Kamp yeri"
        "picnic_site" -> "Piknik alanı"
        else -> type
    }

    /**
     * Tile indices keep their sign, so tx=-3, ty=410 gives "-3:410".
     */
    private fun tileKey(tx: Int, ty: Int) = "$tx:$ty"

    /**
     * Verilen enlem-boylam kutusunu eksik/eski karolar için Overpass'tan çekip
     * veritabanına yazar. Döndürür: başarıyla yüklenen karo sayısı; hiç karo
     * yüklenmeden ağ hatası olursa -1. Çok geniş alanda çekmeyi durdurmak için üst sınır var.
     */
    suspend fun loadArea(
        context: Context, dao: MapDao,
        north: Double, south: Double, east: Double, west: Double
    ): Int = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val keys = ArrayList<Pair<Int, Int>>()
        // floor sends negative coordinates to the lower tile, so -0.05 / 0.1 = -0.5 becomes -1.
        // For south 41.02 and north 41.15, rows 410 and 411 are visited, and row 412 stops the
        // loop because its lower edge (about 41.2) exceeds north.
        var ty = floor(south / TILE).toInt()
        while (ty * TILE <= north) {
            var tx = floor(west / TILE).toInt()
            while (tx * TILE <= east) {
                // A missing key reads as 0, so a tile that was never loaded always counts as
                // stale.
                val last = prefs.getLong(tileKey(tx, ty), 0L)
                if (now - last > MAX_AGE) keys.add(tx to ty)
                tx++
            }
            ty++
        }
        if (keys.isEmpty()) return@withContext 0
        // With more than six stale tiles, nothing is fetched and 0 is returned, the same result as
        // when every tile is fresh.
        if (keys.size > 6) return@withContext 0 // çok geniş alan → güncelleme durdur

        var loaded = 0
        for ((col, row) in keys) {
            val s = row * TILE
            val w = col * TILE
            // Overpass expects the box as south,west,north,east. Locale.US keeps the decimal
            // separator a dot.
            val bbox = String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f", s, w, s + TILE, w + TILE)
            // "out center" gives ways a center point that fetch can use, and 400 caps the elements
            // returned per tile.
            val q = "[out:json][timeout:25];(" +
                "node[\"amenity\"=\"drinking_water\"](" + bbox + ");" +
                "node[\"natural\"=\"spring\"](" + bbox + ");" +
                "node[\"amenity\"=\"water_point\"](" + bbox + ");" +
                "node[\"amenity\"=\"shelter\"](" + bbox + ");" +
                "way[\"amenity\"=\"shelter\"](" + bbox + ");" +
                "node[\"tourism\"~\"^(alpine_hut|wilderness_hut|camp_site|picnic_site)$\"](" + bbox + ");" +
                "way[\"tourism\"~\"^(alpine_hut|wilderness_hut|camp_site)$\"](" + bbox + ");" +
                ");out center 400;"
            val pois = fetch(q, now)
            // Tiles after the failed one are left untouched, so they stay stale and are retried on
            // a later call.
            if (pois == null) {
                // sunucu meşgul/erişilemez → bu karoyu sonraya bırak, mevcut veriler kalır
                return@withContext if (loaded > 0) loaded else -1
            }
            dao.upsertPois(pois)
            // Writing the timestamp after the upsert means a tile whose download failed is fetched
            // again next time.
            prefs.edit().putLong(tileKey(col, row), now).apply()
            loaded++
        }
        loaded
    }

    private fun fetch(query: String, now: Long): List<PoiEntity>? {
        // Any exception, whether from the network or from JSON parsing, yields null, just like a
        // non-2xx response.
        return try {
            val url = URL("https://overpass-api.de/api/interpreter?data=" + URLEncoder.encode(query, "UTF-8"))
            val c = url.openConnection() as HttpURLConnection
            val text = try {
                c.connectTimeout = 15000; c.readTimeout = 40000
                c.setRequestProperty("User-Agent", Http.USER_AGENT)
                if (c.responseCode !in 200..299) return null
                c.inputStream.bufferedReader().use { it.readText() }
            } finally {
                c.disconnect()
            }
            val els = JSONObject(text).getJSONArray("elements")
            val out = ArrayList<PoiEntity>()
            for (i in 0 until els.length()) {
                val el = els.getJSONObject(i)
                val tags = el.optJSONObject("tags") ?: continue
                // Checks run in order, so a node tagged both amenity=drinking_water and
                // natural=spring becomes drinking_water. The tourism branch keeps whatever tourism
                // value is present.
                val type = when {
                    tags.optString("amenity") == "drinking_water" -> "drinking_water"
                    tags.optString("natural") == "spring" -> "spring"
                    tags.optString("amenity") == "water_point" -> "water_point"
                    tags.optString("amenity") == "shelter" -> "shelter"
                    tags.has("tourism") -> tags.optString("tourism")
                    else -> continue
                }
                val lat: Double
                val lng: Double
                // Nodes carry lat/lon directly, while ways have only the center added by the
                // query. An element with neither is skipped.
                if (el.has("lat")) { lat = el.getDouble("lat"); lng = el.getDouble("lon") }
                else {
                    val center = el.optJSONObject("center") ?: continue
                    lat = center.getDouble("lat"); lng = center.getDouble("lon")
                }
                val name = tags.optString("name", "").ifEmpty { null }
                // The first letter of the element type prefixes the numeric id, so node 123
                // becomes "n123" and way 123 becomes "w123".
                val id = el.optString("type", "n").take(1) + el.optLong("id")
                out.add(PoiEntity(id, type, name, lat, lng, now))
            }
            out
        } catch (e: Exception) { null }
    }

    /** İndirilen karo önbelleğini temizler. */
    fun clearTiles(context: Context) {
        // Only the timestamps are cleared, not stored POIs, so every tile becomes stale for the
        // next loadArea.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
