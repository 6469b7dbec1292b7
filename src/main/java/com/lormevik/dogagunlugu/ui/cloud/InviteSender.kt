/*
 * POSTs the picked user ids to the invite endpoint of one event and hands the JSON response to
 * onDone; any exception becomes a friendly message in error.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lormevik.dogagunlugu.sync.ApiClient

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun sendInvite(
    eventId: String,
    picked: SnapshotStateList<String>,
    error: MutableState<String>,
    onDone: (JSONObject) -> Unit,
) {
    try {
        // toList copies the snapshot list, so the request carries the ids as they were at call
        // time.
        onDone(
            ApiClient.obj(
                "POST", "/events/$eventId/invite",
                JSONObject().put("userIds", JSONArray(picked.toList())),
            ),
        )
    } catch (e: Exception) {
        error.value = ApiClient.friendly(e)
    }
}
