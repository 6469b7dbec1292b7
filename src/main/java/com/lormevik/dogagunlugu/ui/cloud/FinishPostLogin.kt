/*
 * Settles local data after sign-in with exactly one SyncEngine call.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.content.Context
import com.lormevik.dogagunlugu.sync.SyncEngine

internal fun finishPostLogin(wipe: Boolean, context: Context, transfer: Boolean) {
    // Order matters: wipe wins over transfer, and with neither flag the pending queue is cleared.
    when {
        wipe -> SyncEngine.wipeLocal(context, true)
        transfer -> SyncEngine.enqueueAll(context)
        else -> SyncEngine.clearQueue(context)
    }
}
