package com.lormevik.dogagunlugu.ui.components

import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Sistem çubuklarını temaya uydurur: koyu temada (darkBars) açık simgeler, açık temada koyu
 * simgeler. fullscreen açıkken durum ve gezinme çubukları gizlenir; kenardan kaydırınca geçici
 * olarak görünürler.
 */
fun applySystemBars(window: Window, view: View, darkBars: Boolean, fullscreen: Boolean) {
    val controller = WindowCompat.getInsetsController(window, view)
    controller.isAppearanceLightStatusBars = !darkBars
    controller.isAppearanceLightNavigationBars = !darkBars
    if (fullscreen) {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
