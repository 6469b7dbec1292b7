/*
 * Asks the server for a fresh verification code for the entered email and reports it in info; the
 * step stays unchanged.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.sync.ApiClient
import org.json.JSONObject

internal suspend fun resendCode(email: MutableState<String>, info: MutableState<String?>) {
    val body = JSONObject().put("email", email.value)
    ApiClient.call("POST", "/auth/resend-code", body, noAuth = true)
    // Runs only when the call does not throw.
    info.value = "Yeni kod gönderildi."
}
