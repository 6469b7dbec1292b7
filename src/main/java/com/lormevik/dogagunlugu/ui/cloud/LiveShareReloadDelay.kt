/*
 * Bumps the links reload counter after a 1.5-second pause.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

suspend fun liveShareReloadDelay(linksReload: MutableIntState) {
    delay(1500)
    linksReload.intValue += 1
}
