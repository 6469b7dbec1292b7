/*
 * Confirms the email with the entered code, sending device name and platform as login does, and
 * saves the returned session.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.sync.ApiClient
import org.json.JSONObject

internal suspend fun verifyEmail(
    device: String,
    email: MutableState<String>,
    code: MutableState<String>,
    onLoggedIn: () -> Unit,
) {
    val body = JSONObject().put("email", email.value).put("code", code.value)
        .put("deviceName", device).put("platform", "android")
    // The cast throws unless a JSONObject comes back, skipping saveSession.
    val res = ApiClient.call("POST", "/auth/verify-email", body, noAuth = true) as JSONObject
    saveSession(onLoggedIn, res)
}
