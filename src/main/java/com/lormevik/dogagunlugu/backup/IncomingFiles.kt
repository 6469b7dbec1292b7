/*
 * Turns share and open intents into one pending Uri held in a StateFlow. handleIntent publishes
 * the Uri, collectors of pending react to it, and consume clears it once it has been handled. Only
 * the latest Uri is kept, so a new one replaces one that has not been consumed yet.
 */
package com.lormevik.dogagunlugu.backup

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * "Bununla Aç" / paylaş yoluyla gelen dosyaları (yalnızca Uri) haber verir.
 */
object IncomingFiles {
    private val _pending = MutableStateFlow<Uri?>(null)
    val pending: StateFlow<Uri?> = _pending.asStateFlow()

    fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val uri = when (intent.action) {
            Intent.ACTION_SEND ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else
                    @Suppress("DEPRECATION") (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)
            Intent.ACTION_VIEW -> intent.data
            else -> null
        }
        if (uri != null) _pending.value = uri
    }

    fun consume() {
        _pending.value = null
    }
}
