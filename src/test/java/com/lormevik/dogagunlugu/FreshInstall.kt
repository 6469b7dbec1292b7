package com.lormevik.dogagunlugu

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.lormevik.dogagunlugu.data.AppDatabase
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.sync.AccountStore

/**
 * Robolectric gives each test a new application but keeps Kotlin objects alive: the settings and
 * account stores are pointed at the new application's (empty) preferences, and the database
 * singleton and the view-model factory's application are dropped, as on a new install.
 */
fun freshInstall(context: Context) {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    // The view-model factory keeps the first application it saw; a later test's AndroidViewModel
    // would get that old application (and its database).
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    for (store in listOf(SettingsRepository, AccountStore)) {
        store.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(store, null)
    }
    SettingsRepository.init(context)
    AccountStore.init(context)
}
