/*
 * Registers an account with noAuth set. If the server does not ask for verification, it logs in at
 * once with the same email and password. If verification is needed, it moves the form to the
 * VERIFY step and returns without logging in. Exceptions are not caught here and reach the caller.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState

import com.lormevik.dogagunlugu.sync.ApiClient

import org.json.JSONObject

/**
 * Kayıt gönderimi: hesap açar; doğrulama gerekmiyorsa hemen giriş yapar.
 */
suspend fun submitAuth(
    device: String,
    email: MutableState<String>,
    password: MutableState<String>,
    name: MutableState<String>,
    consent: MutableState<Boolean>,
    step: MutableState<AuthStep>,
    info: MutableState<String>,
    onLoggedIn: () -> Unit,
) {
    val registered = ApiClient.call(
        "POST", "/auth/register",
        JSONObject().put("email", email.value).put("password", password.value)
            .put("displayName", name.value).put("consent", consent.value),
        noAuth = true,
    ) as JSONObject
    // optBoolean gives false when the field is missing, so a reply without needsVerification goes
    // straight to login.
    if (registered.optBoolean("needsVerification")) {
        step.value = AuthStep.VERIFY
        info.value = "E-postana 6 haneli bir kod gönderdik."
        return
    }
    // doğrulama kapalıysa direkt giriş yap
    val res = ApiClient.call(
        "POST", "/auth/login",
        JSONObject().put("email", email.value).put("password", password.value)
            .put("deviceName", device).put("platform", "android"),
        noAuth = true,
    ) as JSONObject
    saveSession(onLoggedIn, res)
}
