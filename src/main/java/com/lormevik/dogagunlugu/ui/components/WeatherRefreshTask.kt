/*
 * Runs a weather refresh as a suspending block, clears the shared loading flag once the refresh
 * returns, and shows a short Toast when the refresh reports failure.
 */
package com.lormevik.dogagunlugu.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class WeatherRefreshTask(
    private val onRefreshWeather: suspend () -> Boolean,
    private val context: Context,
    private val weatherLoading: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = onRefreshWeather()
        // The flag is cleared after both success and failure; if onRefreshWeather throws, this
        // line is not reached and the flag keeps its value.
        weatherLoading.value = false
        if (!ok) Toast.makeText(context, "Hava durumu alınamadı (internet bağlantısını kontrol edin)", Toast.LENGTH_SHORT).show()
    }
}
