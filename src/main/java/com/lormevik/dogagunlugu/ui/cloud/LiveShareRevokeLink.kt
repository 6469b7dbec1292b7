/*
 * Revokes one share link by its token and replaces the shown list with the items the server
 * returns; a failure sets the error text and leaves the list unchanged.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.sync.ApiClient
import org.json.JSONObject

suspend fun liveShareRevokeLink(
    link: JSONObject,
    links: MutableState<List<JSONObject>>,
    error: MutableState<String>,
) {
    try {
        val resp = ApiClient.obj(
            "POST", "/live/links/revoke",
            JSONObject().put("token", link.optString("token")),
        )
        links.value = resp.optJSONArray("items").objects()
    } catch (e: Exception) {
        error.value = ApiClient.friendly(e)
    }
}
