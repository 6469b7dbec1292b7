/*
 * Runs one weather refresh as a suspend function of a coroutine scope. It awaits the refresh
 * callback, then clears the shared loading flag, and shows a short toast only when the callback
 * returned false.
 */
package com.lormevik.dogagunlugu.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Hava durumunu yeniler; yükleme durumunu kapatır, başarısızsa uyarı gösterir. */
class WeatherRefresh(
    private val onRefreshWeather: suspend () -> Boolean,
    private val context: Context,
    private val weatherLoading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = onRefreshWeather()
        // This runs on both outcomes, but only after the callback returns; if onRefreshWeather
        // throws, the flag stays true.
        weatherLoading.value = false
        if (!ok) {
            Toast.makeText(
                context, "Hava durumu alınamadı (internet bağlantısını kontrol edin)",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
