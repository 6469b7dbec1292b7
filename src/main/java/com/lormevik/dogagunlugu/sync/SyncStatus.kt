/*
 * Immutable snapshot of sync state; the defaults describe an idle state with nothing pending.
 */
package com.lormevik.dogagunlugu.sync

data class SyncStatus(
    val running: Boolean = false,
    val lastSyncAt: Long = 0L,
    val pending: Int = 0,
    val message: String? = null,
    val error: String? = null,
    val progress: String? = null,
)
