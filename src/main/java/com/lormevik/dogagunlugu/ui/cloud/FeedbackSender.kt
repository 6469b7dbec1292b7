/*
 * Posts a feedback message to the /feedback endpoint along with build and device context, then
 * updates Compose state. On success it clears the message, shows a thank-you toast and bumps the
 * reload counter. On failure it shows the friendly error text. Either way it resets the sending
 * flag.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.content.Context
import android.os.Build
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lormevik.dogagunlugu.BuildConfig
import com.lormevik.dogagunlugu.sync.ApiClient

import org.json.JSONObject

/** Sends the feedback together with app and device details, then clears the message and reloads the list. */
private suspend fun sendFeedback(
    context: Context,
    kind: MutableState<String>,
    message: MutableState<String>,
    reload: MutableIntState,
    sending: MutableState<Boolean>,
    fromScreen: String,
    steps: String,
) {
    try {
        // The screen and steps values are passed through from the caller unchanged and sit in a
        // nested "context" object beside kind and message.
        val ctx = JSONObject()
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("screen", fromScreen)
            .put("steps", steps)
        ApiClient.post(
            "/feedback",
            JSONObject()
                .put("kind", kind.value)
                .put("message", message.value.trim())
                .put("context", ctx),
        )
        message.value = ""
        Toast.makeText(context, "Te\u015fekk\u00fcrler! Bildirimin bize ula\u015ft\u0131 \uD83C\uDF3F", Toast.LENGTH_SHORT).show()
        // Only the change matters here, not the number: incrementing alters the state so readers
        // of reload see a new value.
        reload.intValue++
    } catch (e: Exception) {
        Toast.makeText(context, ApiClient.friendly(e), Toast.LENGTH_LONG).show()
    } finally {
        // Runs after both success and failure, so sending cannot stay true after an error.
        sending.value = false
    }
}
