package com.lormevik.dogagunlugu.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sürükleme bitince sayfayı yerine oturtur: direction < 0 sonraki, > 0 önceki sayfaya geçer, 0
 * geri yaylanır (ilk/son sayfada kenara doğru da geri yaylanır). Animasyon sürerken gelen
 * çağrılar yok sayılır.
 */
internal fun settleMediaViewerDialog(
    scope: CoroutineScope,
    animating: MutableState<Boolean>,
    entries: List<String>,
    widthPx: MutableFloatState,
    index: MutableIntState,
    dragX: MutableFloatState,
    direction: Int,
) {
    if (animating.value) return
    animating.value = true
    scope.launch {
        val w = widthPx.floatValue
        val target = when {
            direction < 0 && index.intValue < entries.size - 1 -> -w
            direction > 0 && index.intValue > 0 -> w
            else -> 0f
        }
        animate(dragX.floatValue, target, animationSpec = tween(220)) { v, _ -> dragX.floatValue = v }
        // Sayfa değişir ve kayma sıfırlanır; yeni sayfa 0 konumunda kalır.
        if (target < 0f) index.intValue += 1
        if (target > 0f) index.intValue -= 1
        dragX.floatValue = 0f
        animating.value = false
    }
}

/** Yakınlaşmış resmin kaymasını, resim çerçevesini boş bırakmayacak kadar sınırlar. */
internal fun clampZoomableImageOffset(size: MutableState<IntSize>, offset: Offset, scale: Float): Offset =
    clampOffset(size.value, offset, scale)
