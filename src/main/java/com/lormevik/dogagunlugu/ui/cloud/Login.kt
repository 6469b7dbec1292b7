/*
 * Sends the credentials, device name and platform to the login endpoint without auth, then passes
 * the response and callback to saveSession.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.sync.ApiClient
import org.json.JSONObject

internal suspend fun login(
    device: String,
    email: MutableState<String>,
    password: MutableState<String>,
    onLoggedIn: () -> Unit,
) {
    val body = JSONObject().put("email", email.value).put("password", password.value)
        .put("deviceName", device).put("platform", "android")
    // The cast throws unless the response is a JSONObject, so saveSession is skipped.
    val res = ApiClient.call("POST", "/auth/login", body, noAuth = true) as JSONObject
    saveSession(onLoggedIn, res)
}
