package com.lormevik.dogagunlugu.utils

import android.content.Context

import com.lormevik.dogagunlugu.widget.WeatherWidget

/**
 * Hava verisi güncellendikten sonra widget'ı tetiklemek için ince köprü.
 */
object WeatherWidgetBridge {
    fun notifyUpdated(context: Context) {
        // A widget refresh failure is swallowed so the caller's data update still completes.
        try {
            WeatherWidget.requestUpdate(context.applicationContext)
        } catch (_: Exception) {
            // sessiz
        }
    }
}
