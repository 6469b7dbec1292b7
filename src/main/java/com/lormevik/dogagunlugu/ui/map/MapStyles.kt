package com.lormevik.dogagunlugu.ui.map

import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.maps.Style

/**
 * Vektör altlıkların hazır stil adresi (OpenFreeMap, CARTO). Resim karolu altlıkların (topoğrafik,
 * uydu, hibrit) hazır stili yoktur: null; onların stili karo adreslerinden kurulur.
 */
val MapStyleOption.styleUrl: String?
    get() = when (this) {
        MapStyleOption.LIBERTY -> "https://tiles.openfreemap.org/styles/liberty"
        MapStyleOption.BRIGHT -> "https://tiles.openfreemap.org/styles/bright"
        MapStyleOption.POSITRON -> "https://tiles.openfreemap.org/styles/positron"
        MapStyleOption.VOYAGER -> "https://basemaps.cartocdn.com/gl/voyager-gl-style/style.json"
        MapStyleOption.DARK -> "https://basemaps.cartocdn.com/gl/dark-matter-gl-style/style.json"
        MapStyleOption.TOPO, MapStyleOption.SATELLITE, MapStyleOption.HYBRID -> null
    }

/** SettingsRepository.mapStyle'daki ad; bilinmeyen ad varsayılana (LIBERTY) düşer. */
fun mapStyleOption(name: String): MapStyleOption =
    MapStyleOption.entries.firstOrNull { it.name == name } ?: MapStyleOption.LIBERTY

private const val IMAGERY = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
private const val PLACE_LABELS =
    "https://server.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/{z}/{y}/{x}"
private const val IMAGERY_CREDIT = "© Esri, Maxar, Earthstar Geographics"

/**
 * Altlığın MapLibre stili: vektörler adresinden; resim karolular karo katmanlarından (hibrit =
 * uydu + yer adları üstte). Yazı etiketli katmanlar için OpenFreeMap yazı tipleri kullanılır.
 */
fun MapStyleOption.styleBuilder(): Style.Builder {
    styleUrl?.let { return Style.Builder().fromUri(it) }
    // (karo adresi, telif, en büyük yakınlaşma)
    val rasters = when (this) {
        MapStyleOption.TOPO -> listOf(
            Triple("https://tile.opentopomap.org/{z}/{x}/{y}.png", "© OpenTopoMap (CC-BY-SA), © OpenStreetMap katkıcıları", 17),
        )
        MapStyleOption.HYBRID -> listOf(Triple(IMAGERY, IMAGERY_CREDIT, 19), Triple(PLACE_LABELS, IMAGERY_CREDIT, 19))
        else -> listOf(Triple(IMAGERY, IMAGERY_CREDIT, 19))
    }
    val sources = JSONObject()
    val layers = JSONArray()
    rasters.forEachIndexed { i, (tiles, credit, maxZoom) ->
        val id = "${name.lowercase()}-$i"
        sources.put(
            id,
            JSONObject().put("type", "raster").put("tiles", JSONArray().put(tiles)).put("tileSize", 256)
                .put("maxzoom", maxZoom).put("attribution", credit),
        )
        layers.put(JSONObject().put("id", id).put("type", "raster").put("source", id))
    }
    val json = JSONObject().put("version", 8)
        .put("glyphs", "https://tiles.openfreemap.org/fonts/{fontstack}/{range}.pbf")
        .put("sources", sources).put("layers", layers)
    return Style.Builder().fromJson(json.toString())
}
