/*
 * Posts the body as a new comment on the thread and replaces the whole comment list with the items
 * returned by the server. On failure it stores a friendly error message instead.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.sync.ApiClient
import org.json.JSONObject

/** Yorum gönder. */
internal suspend fun sendComment(
    thread: PostThread, body: String,
    items: MutableState<List<JSONObject>>, text: MutableState<String>,
    error: MutableState<String?>, sending: MutableState<Boolean>
) {
    try {
        val res = ApiClient.obj("POST", "/posts/${thread.postId}/comments",
            JSONObject().put("body", body))
        // The input text is cleared and the error reset only after the list has been replaced. A
        // failure leaves the typed text in place.
        items.value = res.optJSONArray("items").objects()
        text.value = ""
        error.value = null
    } catch (e: Exception) {
        error.value = ApiClient.friendly(e)
    }
    // This runs after both success and failure, so sending is always set back to false.
    sending.value = false
}
