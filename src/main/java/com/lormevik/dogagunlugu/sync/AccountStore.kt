package com.lormevik.dogagunlugu.sync

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide store of the app mode, the signed-in account and the sync status. Mode and account
 * are kept in SharedPreferences; the status lives only as long as the process. init must run first.
 */
object AccountStore {
    private const val PREFS_NAME = "DogaGunluguAccount"
    private const val KEY_MODE = "mode"
    private const val KEY_USER_ID = "userId"
    private const val KEY_NAME = "displayName"
    private const val KEY_AVATAR = "avatarUrl"
    private const val KEY_TOKEN = "token"
    private const val KEY_LAST_USER = "lastAccountUserId"

    private lateinit var prefs: SharedPreferences

    private val _mode = MutableStateFlow(AppMode.UNSET)
    val mode: StateFlow<AppMode> = _mode.asStateFlow()

    private val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account.asStateFlow()

    private val _status = MutableStateFlow(SyncStatus())
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    /** Repeated calls are ignored, so every entry point (activity, service, receiver) may call it. */
    @Synchronized
    fun init(context: Context) {
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _mode.value = prefs.getString(KEY_MODE, null)
            ?.let { runCatching { AppMode.valueOf(it) }.getOrNull() } ?: AppMode.UNSET
        val id = prefs.getString(KEY_USER_ID, null)
        val token = prefs.getString(KEY_TOKEN, null)
        _account.value = if (id != null && token != null) {
            Account(id, prefs.getString(KEY_NAME, "") ?: "", prefs.getString(KEY_AVATAR, null), token)
        } else null
    }

    fun isLoggedIn(): Boolean = _account.value != null

    fun setMode(mode: AppMode) {
        _mode.value = mode
        prefs.edit().putString(KEY_MODE, mode.name).apply()
    }

    fun setStatus(update: (SyncStatus) -> SyncStatus) = _status.update(update)

    /** The account whose data the phone last held after a full sync; null after a wipe. */
    fun setLastAccountUserId(id: String?) {
        prefs.edit().putString(KEY_LAST_USER, id).apply()
    }

    /** Stores a new session (after login or e-mail verification). */
    fun setLogin(account: Account) {
        _account.value = account
        prefs.edit().putString(KEY_USER_ID, account.userId).putString(KEY_NAME, account.displayName)
            .putString(KEY_AVATAR, account.avatarUrl).putString(KEY_TOKEN, account.token).apply()
    }

    fun clearLogin() {
        _account.value = null
        _status.value = SyncStatus()
        prefs.edit().remove(KEY_USER_ID).remove(KEY_NAME).remove(KEY_AVATAR).remove(KEY_TOKEN).apply()
    }

    fun updateProfile(displayName: String, avatarUrl: String?) {
        val acc = _account.value ?: return
        _account.value = acc.copy(displayName = displayName, avatarUrl = avatarUrl)
        prefs.edit().putString(KEY_NAME, displayName).putString(KEY_AVATAR, avatarUrl).apply()
    }
}
