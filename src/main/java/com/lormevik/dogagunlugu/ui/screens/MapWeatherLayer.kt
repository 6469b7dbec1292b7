/*
 * Shows a weather overlay and its control panel on the map. Remembered variables hold the layer
 * kind, day, hour, play state, loading flag, status text and grid. Three effects share these
 * variables, and MapWeatherPanel writes them back through its callbacks. One effect fetches a
 * WeatherGrid for the visible bounds and the chosen day. Another redraws the layer through
 * ExtraLayers whenever the style, grid, hour or kind changes. The third advances the hour on a
 * timer while playing is on.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.graphics.PointF
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.lormevik.dogagunlugu.ui.components.MapWeatherPanel
import com.lormevik.dogagunlugu.ui.map.ExtraLayers
import com.lormevik.dogagunlugu.ui.map.WeatherLayerKind
import com.lormevik.dogagunlugu.utils.WeatherGrid
import com.lormevik.dogagunlugu.utils.WeatherGridApi
import java.util.Calendar
import kotlinx.coroutines.delay
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/**
 * Haritanın hava katmanı: görünen alanın ızgarasını seçili gün için indirir, seçili saati
 * ExtraLayers ile çizer, ▶ ile saatleri sırayla oynatır. Panel kapanınca katman silinir.
 */
@Composable
internal fun MapWeatherLayer(map: MapLibreMap?, style: Style?, view: View, onClose: () -> Unit, modifier: Modifier) {
    var kind by remember { mutableStateOf(WeatherLayerKind.PRECIP) }
    var dayOffset by remember { mutableIntStateOf(0) }
    // The starting hour is the current hour of day on the device clock, from 0 to 23.
    var hour by remember { mutableIntStateOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) }
    var playing by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var grid by remember { mutableStateOf<WeatherGrid?>(null) }

    // The grid covers the area on screen when the panel opens or another day is chosen.
    LaunchedEffect(map, dayOffset) {
        // Without a map, nothing is fetched. The effect runs again once map becomes non-null,
        // because map is one of its keys.
        val m = map ?: return@LaunchedEffect
        // m is non-null here, so the non-null visibleBounds overload declared below is chosen. It
        // returns clamped bounds and never returns null.
        val b = visibleBounds(m, view)
        // Adds dayOffset days to the current time and passes the result as epoch milliseconds. For
        // example, an offset of 1 gives this same time tomorrow.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dayOffset) }.timeInMillis
        // Any earlier status message is cleared before the new fetch.
        loading = true
        status = null
        grid = WeatherGridApi.fetch(b.latitudeNorth, b.latitudeSouth, b.longitudeEast, b.longitudeWest, day)
        loading = false
        // A null result leaves the layer without data and shows a message asking the user to check
        // the internet connection.
        if (grid == null) status = "Hava ızgarası alınamadı (internet bağlantısını kontrol edin)"
    }
    LaunchedEffect(style, grid, hour, kind) {
        val s = style ?: return@LaunchedEffect
        // A missing grid, or one with no time steps, skips drawing; whatever is already on the map
        // stays there.
        val g = grid?.takeIf { it.times.isNotEmpty() } ?: return@LaunchedEffect
        ExtraLayers.renderWeather(s, g, hour, kind, showWind = kind == WeatherLayerKind.WIND)
    }
    // Oynatma: saatler sırayla, gün sonunda başa döner.
    LaunchedEffect(playing, grid) {
        // A null grid ends the effect without playing. The number of hours in the loop comes from
        // the grid's time steps.
        val count = grid?.times?.size ?: return@LaunchedEffect
        while (playing && count > 0) {
            delay(800)
            // The hour wraps to the start. For example, with 24 steps, hour 23 becomes 0.
            hour = (hour + 1) % count
        }
    }
    // The weather layers are removed from the style when the style changes or the layer leaves
    // composition.
    DisposableEffect(style) { onDispose { style?.let { ExtraLayers.clearWeather(it) } } }

    // Until a grid arrives, the panel offers 24 hours.
    MapWeatherPanel(
        kind = kind, onKind = { kind = it },
        dayOffset = dayOffset, onDay = { dayOffset = it },
        hour = hour, hourCount = grid?.times?.size ?: 24, onHour = { hour = it },
        playing = playing, onPlay = { playing = !playing },
        loading = loading, status = status, centerText = null,
        onClose = onClose, modifier = modifier,
    )
}

/** The area on screen, from the view's corners, kept within the latitudes and longitudes a map has. */
internal fun visibleBounds(map: MapLibreMap, view: View): LatLngBounds {
    // Keeps each corner inside the range a map can show: latitude from -85 to 85 and longitude
    // from -180 to 180. For example, a corner at latitude 88 becomes 85.
    fun clamp(p: LatLng) = LatLng(p.latitude.coerceIn(-85.0, 85.0), p.longitude.coerceIn(-180.0, 180.0))
    return LatLngBounds.Builder()
        .include(clamp(map.projection.fromScreenLocation(PointF(0f, 0f))))
        .include(clamp(map.projection.fromScreenLocation(PointF(view.width.toFloat(), view.height.toFloat()))))
        .build()
}
