/*
 * Holds one composable lambda that draws the default close icon, labelled for closing the weather
 * layer, created once so every caller reuses the same instance.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Hava paneli için tekrar kullanılan sabit ikon içeriği
internal object ComposableSingletonsMapWeatherPanelKt {

    internal val closeWeatherLayerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Hava katmanını kapat",
        )
    }
}
