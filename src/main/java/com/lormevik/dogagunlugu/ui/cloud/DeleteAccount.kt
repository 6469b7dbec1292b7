/*
 * Deletes the account on the server with the password typed into deletePassword, then returns the
 * phone to local mode and closes the delete dialog. The local steps run only if the post returns
 * without throwing, so a failed deletion leaves login, queue and mode untouched.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.AppMode
import com.lormevik.dogagunlugu.sync.SyncEngine
import com.lormevik.dogagunlugu.sync.SyncManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Hesabı GERÇEKTEN sil (uygulama içinde, /me/delete). */
suspend fun deleteAccount(
    context: Context,
    deletePassword: MutableState<String>,
    showDelete: MutableState<Boolean>,
    message: MutableState<String>,
) {
    try {
        ApiClient.post("/me/delete", JSONObject().put("password", deletePassword.value))
        AccountStore.clearLogin()
        AccountStore.setLastAccountUserId(null)
        // Only the queue clearing moves to the IO dispatcher; the other steps run on the caller's
        // context.
        withContext(Dispatchers.IO) { SyncEngine.clearQueue(context) }
        AccountStore.setMode(AppMode.LOCAL)
        SyncManager.cancelAll(context)
        showDelete.value = false
        message.value = "Hesabın silindi."
    } catch (e: Exception) {
        message.value = ApiClient.friendly(e)
    }
}
