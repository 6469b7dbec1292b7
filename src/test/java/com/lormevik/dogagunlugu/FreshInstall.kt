package com.lormevik.dogagunlugu

import android.content.Context
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.lormevik.dogagunlugu.data.AppDatabase
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.sync.AccountStore

/**
 * Robolectric gives each test a new application but keeps Kotlin objects alive: the settings and
 * account stores are pointed at the new application's (empty) preferences, and the database
 * singleton is dropped, as on a new install. The view-model factory singleton holds the first
 * test's application (and through it that test's database): it is dropped too.
 */
fun freshInstall(context: Context) {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    for (store in listOf(SettingsRepository, AccountStore)) {
        store.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(store, null)
    }
    SettingsRepository.init(context)
    AccountStore.init(context)
    // FileProvider keeps the folders of the first install it served; a new install has new ones.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
