/*
 * Deletes a contact on the server, then removes it from the selection and bumps reload; any
 * failure is ignored and leaves both unchanged.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lormevik.dogagunlugu.sync.ApiClient

suspend fun safetyDeleteContact(
    id: String,
    selected: SnapshotStateList<String>,
    reload: MutableIntState,
) {
    try {
        ApiClient.delete("/contacts/$id")
        selected.remove(id)
        reload.intValue += 1
    } catch (_: Exception) {
    }
}
