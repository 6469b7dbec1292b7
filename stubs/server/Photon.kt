/*
 * STAND-IN (tests and local runs only; not part of the app). Replaces the Photon geocoder
 * (photon.komoot.io/api/?q=…&limit=…), which can't be reached from this machine. Answers Photon's
 * GeoJSON shape (a FeatureCollection of Points with name, county, state, country, osm_key and
 * osm_value properties) from the small place list below, searched by the query: every query word
 * must begin a word of the place's name, county, state or country (case and Turkish letters
 * folded); places whose name begins with the query come first, then the rest in list order.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.util.Locale

object Photon {
    private class Place(
        val name: String, val key: String, val value: String, val county: String, val state: String,
        val lat: Double, val lng: Double,
    )

    // name | osm_key=osm_value | county | state | lat | lng  (country: Türkiye)
    private val DATA = """
        Demirköy|place=town|Demirköy|Kırklareli|41.8225|27.7669
        İğneada|place=village|Demirköy|Kırklareli|41.8786|27.9836
        Kırklareli|place=city|Kırklareli Merkez|Kırklareli|41.7351|27.2252
        Belgrad Ormanı|boundary=protected_area|Sarıyer|İstanbul|41.1833|28.9667
        Uludağ|natural=peak|Osmangazi|Bursa|40.0700|29.2200
        Yedigöller|leisure=nature_reserve|Mengen|Bolu|40.9436|31.7478
        Abant Gölü|natural=water|Bolu Merkez|Bolu|40.6083|31.2800
        Ayder|place=village|Çamlıhemşin|Rize|40.9522|41.1017
        Kaçkar Dağı|natural=peak|Çamlıhemşin|Rize|40.8342|41.1597
        Erciyes Dağı|natural=volcano|Develi|Kayseri|38.5314|35.4467
        Göreme|place=town|Nevşehir Merkez|Nevşehir|38.6431|34.8289
        Ölüdeniz|place=village|Fethiye|Muğla|36.5500|29.1167
        Ağrı Dağı|natural=volcano|Doğubayazıt|Ağrı|39.7019|44.2983
        Kaz Dağı|natural=peak|Edremit|Balıkesir|39.7069|26.8597
        Demirci|place=town|Demirci|Manisa|39.0461|28.6589
    """.trimIndent().lines().map { l ->
        val f = l.split("|")
        val (k, v) = f[1].split("=")
        Place(f[0], k, v, f[2], f[3], f[4].toDouble(), f[5].toDouble())
    }

    private fun fold(s: String) = Normalizer.normalize(s.replace("ı", "i").replace("İ", "i").lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "")

    private fun words(s: String) = fold(s).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    fun handle(r: Req): Reply {
        val q = r.query["q"]?.trim().orEmpty()
        if (q.isEmpty()) return json(JSONObject().put("message", "missing search term 'q': /?q=berlin"), 400)
        val limit = r.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 15
        val terms = words(q)
        val hits = DATA.filter { p ->
            val ws = words("${p.name} ${p.county} ${p.state} Türkiye")
            terms.all { t -> ws.any { it.startsWith(t) } }
        }.sortedByDescending { fold(it.name).startsWith(fold(q)) }.take(limit)
        val features = JSONArray(hits.map { p ->
            JSONObject().put("type", "Feature")
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray(listOf(p.lng, p.lat))))
                .put("properties", JSONObject().put("name", p.name).put("osm_key", p.key).put("osm_value", p.value)
                    .put("county", p.county).put("state", p.state).put("country", "Türkiye").put("countrycode", "TR"))
        })
        return json(JSONObject().put("type", "FeatureCollection").put("features", features))
    }
}
