/*
 * Deletes a comment on the server by its id, then reloads the thread's comments. The reload runs
 * only if the delete succeeds, and any exception becomes a friendly message in error.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.sync.ApiClient
import org.json.JSONObject

internal suspend fun deleteComment(
    c: JSONObject, thread: PostThread,
    items: MutableState<List<JSONObject>>, error: MutableState<String?>
) {
    try {
        ApiClient.delete("/comments/${c.optString("id")}")
        commentsSheetRefresh(thread, items, error)
    } catch (e: Exception) { error.value = ApiClient.friendly(e) }
}
