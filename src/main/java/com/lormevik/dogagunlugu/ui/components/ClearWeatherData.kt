/*
 * Clears weather data, then bumps wxReload and shows a toast.
 */
package com.lormevik.dogagunlugu.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Bumping wxReload after the clear lets compositions that read it recompose on the cleared data.
 */
suspend fun clearWeatherData(
    onClearWeather: suspend () -> Unit,
    context: Context,
    wxReload: MutableState<Int>,
) { onClearWeather(); wxReload.value++; Toast.makeText(context, "Hava verisi temizlendi", Toast.LENGTH_SHORT).show() }
