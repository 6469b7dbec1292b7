/*
 * Installs tap handling for one pager medium and suspends while the pointer scope is active.
 * Because a double-tap handler is given, each single tap is reported only after the double-tap
 * timeout.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tek dokunma medyayı açar, çift dokunma onDoubleTap'i çağırır. */
internal suspend fun PointerInputScope.mediaPagerTapGestures(
    onDoubleTap: () -> Unit,
    onOpen: (String) -> Unit,
    medium: String,
) {
    detectTapGestures(onDoubleTap = { onDoubleTap() }, onTap = { onOpen(medium) })
}
