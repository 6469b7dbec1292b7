/*
 * Signs out and erases the phone's data, then switches to local mode and cancels sync work. Unlike
 * the keep-local logout, it also forgets the last account id.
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

/**
 * Çıkış + sil: bulut hesabından çıkar, telefondaki veriler de gitsin.
 */
suspend fun logoutWipeLocal(context: Context, message: MutableState<String>) {
    try { ApiClient.post("/auth/logout") } catch (e: Exception) {}
    AccountStore.clearLogin()
    // The wipe runs on the IO dispatcher after clearLogin. If it throws, the steps after it do not
    // run, so the last account id, mode and scheduled sync stay as they were.
    withContext(Dispatchers.IO) { SyncEngine.wipeLocal(context, true) }
    AccountStore.setLastAccountUserId(null)
    AccountStore.setMode(AppMode.LOCAL)
    SyncManager.cancelAll(context)
    message.value = "Çıkış yapıldı ve telefondaki veriler silindi."
}
