/*
 * Deletes a server event by id; onDeleted runs only when the delete call returns, and any
 * exception becomes a friendly error message instead.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.sync.ApiClient

internal suspend fun deleteEventDetail(id: String, onDeleted: () -> Unit, error: MutableState<String?>) {
            try { ApiClient.delete("/events/$id"); onDeleted() } catch (e: Exception) { error.value = ApiClient.friendly(e) }
        }
