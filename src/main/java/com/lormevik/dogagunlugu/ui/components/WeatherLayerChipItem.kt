/*
 * Fills a lazy list with one Material 3 filter chip per weather layer kind, marks the kind equal
 * to the selected one, and passes a tapped kind to the caller's callback.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import com.lormevik.dogagunlugu.ui.map.WeatherLayerKind

/** Adds one filter chip per weather layer; the chip of [selectedKind] is shown as selected. */
@OptIn(ExperimentalMaterial3Api::class)
internal fun LazyListScope.weatherLayerChipItems(
    items: List<WeatherLayerKind>,
    selectedKind: WeatherLayerKind,
    onKind: (WeatherLayerKind) -> Unit,
) {
    // Each kind becomes one lazy item in list order, so a duplicated kind yields two chips that
    // are both selected together.
    items(items) { kind ->
        val selected = kind == selectedKind
        // Keyed on both the callback and the kind, so the click lambda is rebuilt only when one of
        // them changes.
        val onClick = remember(onKind, kind) {
            { onKind(kind) }
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { Text(kind.name) },
        )
    }
}
