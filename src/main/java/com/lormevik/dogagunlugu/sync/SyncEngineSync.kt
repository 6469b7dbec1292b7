/*
 * Runs one full account sync pass. It checks the account mode and login, then takes the shared
 * SyncEngine mutex without waiting. It pushes local changes and uploads media, then pulls data,
 * downloads media, polls notifications and syncs the profile. Progress, the pending count and any
 * errors are published through AccountStore status updates. The function returns true only when
 * every step before the profile sync succeeded.
 */
package com.lormevik.dogagunlugu.sync

import android.content.Context
import android.util.Log
import com.lormevik.dogagunlugu.data.AppDatabase

internal suspend fun syncEngineSync(context: Context): Boolean {
    if (AccountStore.mode.value != AppMode.ACCOUNT || !AccountStore.isLoggedIn()) return false
    // tryLock returns at once, so a sync already in progress makes this call return false instead
    // of waiting; the lock is taken before the try block, so the early returns above never unlock
    // it.
    if (!SyncEngine.mutex.tryLock()) return false
    return try {
        AccountStore.setStatus { it.copy(running = true, error = null, message = "Gönderiliyor…") }
        val db = AppDatabase.getDatabase(context)
        val sdb = db.openHelper.writableDatabase
        SyncEngine.push(context, db, sdb)
        SyncEngine.uploadMedia(context, sdb)
        AccountStore.setStatus { it.copy(message = "İndiriliyor…") }
        // Pull starts only after push and media upload have finished, so local changes are sent
        // before remote ones are applied.
        SyncEngine.pull(context, db, sdb)
        SyncEngine.downloadMedia(context, sdb)
        SyncEngine.pollNotifications(context)
        // Profil eşitleme hatası senkronu düşürmez.
        try {
            ProfileSync.sync(context)
        } catch (e: Exception) {
            Log.w("DogaGunlugu", "Profil eşitlenemedi", e)
        }
        // The user id is recorded only when the whole pass succeeds.
        AccountStore.setLastAccountUserId(AccountStore.account.value?.userId)
        AccountStore.setStatus {
            it.copy(running = false, lastSyncAt = System.currentTimeMillis(), pending = SyncEngine.pendingCount(sdb), error = null, message = null)
        }
        true
    } catch (e: Exception) {
        val msg = ApiClient.friendly(e)
        AccountStore.setStatus {
            // The pending count is reread from a fresh database handle; if that also fails, the
            // previous count is kept.
            val p = try {
                SyncEngine.pendingCount(AppDatabase.getDatabase(context).openHelper.writableDatabase)
            } catch (e2: Exception) {
                it.pending
            }
            it.copy(running = false, pending = p, error = msg, message = null)
        }
        false
    } finally {
        // The lock is released on every path, including failures, so later syncs are not blocked.
        SyncEngine.mutex.unlock()
    }
}
