/*
 * Asks for a password-reset code for the entered email, then moves the flow to the RESET step and
 * shows a neutral notice.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.sync.ApiClient
import org.json.JSONObject

internal suspend fun forgotPassword(
    email: MutableState<String>,
    step: MutableState<AuthStep>,
    info: MutableState<String?>,
) {
    val body = JSONObject().put("email", email.value)
    ApiClient.call("POST", "/auth/password/forgot", body, noAuth = true)
    // This line and the next run only if the call returns; a thrown error leaves step and info
    // unchanged.
    step.value = AuthStep.RESET
    info.value = "Bu e-postaya kayıtlı hesap varsa kod gönderildi."
}
