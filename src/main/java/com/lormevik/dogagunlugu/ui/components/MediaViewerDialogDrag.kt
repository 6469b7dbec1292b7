/*
 * Turns horizontal swipes in the media viewer into an offset held in dragX, then on release picks
 * a direction target and passes it, with the shared index, width and animating states, to
 * settleMediaViewerDialog. Drag deltas are ignored while animating is true, and pulls past the
 * first or last entry are damped to 30%.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** Yatay sürükleme ve yerine oturma hareketi; yakınlaştırılmışken devre dışı. */
internal suspend fun PointerInputScope.detectMediaViewerDrag(
    currentZoomed: MutableState<Boolean>,
    widthPx: MutableFloatState,
    dragX: MutableFloatState,
    index: MutableIntState,
    animating: MutableState<Boolean>,
    scope: CoroutineScope,
    entries: List<String>
) {
    // Zoom is read once when detection starts; while zoomed, the function returns and no drag
    // handler is installed.
    if (currentZoomed.value) return
    detectHorizontalDragGestures(
        onHorizontalDrag = { change, amount ->
            if (animating.value) return@detectHorizontalDragGestures
            // İlk ve son öğede kenara doğru çekiş yavaşlatılır
            val atEdge = (index.intValue == 0 && dragX.floatValue + amount > 0f) ||
                (index.intValue == entries.size - 1 && dragX.floatValue + amount < 0f)
            val applied = if (atEdge) amount * 0.3f else amount
            dragX.floatValue += applied
            change.consume()
        },
        onDragEnd = {
            val threshold = widthPx.floatValue * 0.2f
            val target = when {
                // The threshold is a fifth of the width: with widthPx 1000, dragX -250 passes -200
                // and gives target -1, while dragX 150 gives 0.
                dragX.floatValue < -threshold -> -1
                dragX.floatValue > threshold -> 1
                else -> 0
            }
            settleMediaViewerDialog(scope, animating, entries, widthPx, index, dragX, target)
        },
        onDragCancel = {
            settleMediaViewerDialog(scope, animating, entries, widthPx, index, dragX, 0)
        }
    )
}
