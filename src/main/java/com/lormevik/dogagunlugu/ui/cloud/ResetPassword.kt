/*
 * Submits the email, received code and new password to the reset endpoint, then returns the flow
 * to LOGIN with a success notice.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.sync.ApiClient
import org.json.JSONObject

internal suspend fun resetPassword(
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    step: MutableState<AuthStep>,
    info: MutableState<String?>,
) {
    val body = JSONObject().put("email", email.value).put("code", code.value)
        .put("password", password.value)
    ApiClient.call("POST", "/auth/password/reset", body, noAuth = true)
    // Both state writes run only when the call does not throw, so a failing call leaves the user
    // on the current step.
    step.value = AuthStep.LOGIN
    info.value = "Şifren değişti, giriş yapabilirsin."
}
