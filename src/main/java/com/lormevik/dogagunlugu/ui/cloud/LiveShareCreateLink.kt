/*
 * Asks the server for a live-share link that expires after the chosen time, bumps the links reload
 * counter and shares the returned URL if there is one.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.sync.ApiClient
import org.json.JSONObject

suspend fun liveShareCreateLink(
    linkHours: MutableIntState,
    linksReload: MutableIntState,
    context: Context,
    error: MutableState<String>,
    linkBusy: MutableState<Boolean>,
) {
    try {
        // Hours are converted to minutes, so 24 hours sends 1440.
        val resp = ApiClient.obj(
            "POST", "/live/share-link",
            JSONObject().put("minutes", linkHours.intValue * 60),
        )
        val url = resp.optString("url")
        linksReload.intValue += 1
        if (url.isNotBlank()) shareLiveUrl(context, url)
    } catch (e: Exception) {
        error.value = ApiClient.friendly(e)
    }
    // Runs after both success and failure, so the busy flag always clears.
    linkBusy.value = false
}
