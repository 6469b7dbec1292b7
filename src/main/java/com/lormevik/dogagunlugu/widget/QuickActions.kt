/*
 * Keeps the latest widget shortcut action in a StateFlow: handleIntent stores it, observers read
 * pending, and consume clears it back to null.
 */
package com.lormevik.dogagunlugu.widget

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Widget düğmelerinden gelen kısayol aksiyonlarını tek merkezden taşıyan yardımcı.
object QuickActions {
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    fun handleIntent(intent: Intent?) {
        // Null intents and unrelated actions match no branch, so any earlier pending value stays.
        when (intent?.action) {
            WeatherWidget.ACTION_QUICK_NOTE,
            WeatherWidget.ACTION_RECORD,
            WeatherWidget.ACTION_WEATHER,
            -> _pending.value = intent?.action
        }
    }

    fun consume() { _pending.value = null }
}
