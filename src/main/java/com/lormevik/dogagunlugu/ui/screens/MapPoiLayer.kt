package com.lormevik.dogagunlugu.ui.screens

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.lormevik.dogagunlugu.data.MapDao
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.ui.map.ExtraLayers
import com.lormevik.dogagunlugu.utils.Pois
import kotlinx.coroutines.launch
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/**
 * Su kaynakları / barınaklar katmanı: ayar açıkken kamera her durduğunda görünen alanın eksik
 * karoları Overpass'tan yüklenir; kayıtlı noktalar haritada gösterilir, ayar kapanınca gizlenir.
 */
@Composable
internal fun MapPoiLayer(map: MapLibreMap?, style: Style?, view: View, dao: MapDao) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val on by SettingsRepository.poiLayer.collectAsState()
    val pois by remember(dao) { dao.getAllPois() }.collectAsState(emptyList())
    LaunchedEffect(style, pois, on) { style?.let { ExtraLayers.setPois(it, context, pois, on) } }
    DisposableEffect(map, on) {
        val m = map
        if (m == null || !on) return@DisposableEffect onDispose {}
        val load = {
            val b = visibleBounds(m, view)
            scope.launch {
                Pois.loadArea(context, dao, b.latitudeNorth, b.latitudeSouth, b.longitudeEast, b.longitudeWest)
            }
            Unit
        }
        val listener = MapLibreMap.OnCameraIdleListener { load() }
        m.addOnCameraIdleListener(listener)
        load()
        onDispose { m.removeOnCameraIdleListener(listener) }
    }
}
