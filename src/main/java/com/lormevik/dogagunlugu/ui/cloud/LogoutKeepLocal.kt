/*
 * Signs out but keeps the phone's data. The server logout is best effort, and the local steps run
 * whether or not it succeeds.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.AppMode
import com.lormevik.dogagunlugu.sync.SyncManager

/**
 * Çıkış: bulutu kapat ama telefondaki veriler kalsın (yerel moda dön).
 */
suspend fun logoutKeepLocal(context: Context, message: MutableState<String>) {
    // Any exception from the server logout is swallowed, so a network failure does not block
    // signing out locally.
    try { ApiClient.post("/auth/logout") } catch (e: Exception) {}
    AccountStore.clearLogin()
    AccountStore.setMode(AppMode.LOCAL)
    SyncManager.cancelAll(context)
    message.value = "Çıkış yapıldı. Veriler telefonda duruyor (yerel mod)."
}
