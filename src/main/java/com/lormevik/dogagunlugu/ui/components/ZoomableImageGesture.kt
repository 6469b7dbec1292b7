/*
 * Handles one touch sequence from the first down until every pointer lifts, scaling the image
 * between 1 and 6 and panning it. It writes both into the shared scale and offset states and
 * reports through onZoomChanged whether the image is zoomed.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

/** Pinch-to-zoom + pan gesture — AwaitPointerEventScope içinde yaşar. */
internal suspend fun AwaitPointerEventScope.detectZoomableImageGesture(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    size: MutableState<IntSize>,
    onZoomChanged: (Boolean) -> Unit
) {
    // With requireUnconsumed = false, the gesture starts even if another handler already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        // A single finger is only handled when the image is already zoomed, so one-finger swipes
        // at scale 1 stay unconsumed for other handlers.
        val canUseGesture = scale.floatValue > 1.01f || event.changes.size > 1
        if (canUseGesture) {
            val zoomChange = event.calculateZoom()
            val panChange = event.calculatePan()
            val prev = scale.floatValue
            val newScale = (prev * zoomChange).coerceIn(1f, 6f)
            scale.floatValue = newScale
            // At or near scale 1 the pan resets to zero, so an unzoomed image returns to its
            // unshifted position.
            offset.value = if (newScale <= 1.01f) {
                Offset.Zero
            } else {
                clampZoomableImageOffset(size, offset.value + panChange, newScale)
            }
            onZoomChanged(newScale > 1.01f)
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
