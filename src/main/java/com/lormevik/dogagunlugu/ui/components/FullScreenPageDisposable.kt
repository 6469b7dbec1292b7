package com.lormevik.dogagunlugu.ui.components

import androidx.compose.runtime.DisposableEffectResult

import com.lormevik.dogagunlugu.utils.CrashLog

/** Tam ekran sayfa dispose — CrashLog durum bildirimi. */
internal class FullScreenPageDisposable(private val title: String) : DisposableEffectResult {
    /**
     * Reports leaving the page named by title to CrashLog when the effect is disposed.
     */
    override fun dispose() { CrashLog.leave(title) }
}
