/*
 * Fetches a value through the supplied loader for the location's coordinates and stores the
 * result, null included, in state.
 */
package com.lormevik.dogagunlugu.ui.components

import android.location.Location

import androidx.compose.runtime.MutableState

internal suspend fun updateWeatherP0(
    loadSeaLevel: suspend (Double, Double) -> Double?,
    location: Location,
    weatherP0: MutableState<Double?>,
) {
    weatherP0.value = loadSeaLevel(location.latitude, location.longitude)
}
