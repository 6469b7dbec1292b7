package com.lormevik.dogagunlugu

import android.app.Application
import com.lormevik.dogagunlugu.data.AppDatabase
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.utils.CrashLog

/**
 * Uygulama sınıfı: bileşenler veritabanına `(application as DogaGunluguApp).database` ile ulaşır.
 * The database is opened on first use through AppDatabase.getDatabase, so this and every direct
 * getDatabase caller share one instance.
 */
class DogaGunluguApp : Application() {
    val database: AppDatabase by lazy { AppDatabase.getDatabase(this) }

    override fun onCreate() {
        super.onCreate()
        SettingsRepository.init(this)
        com.lormevik.dogagunlugu.sync.SyncManager.init(this)
        CrashLog.attach(this)
        // Çökme raporu kaydedilir; bir sonraki açılışta MainActivity onu CrashDialog ile gösterir.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                SettingsRepository.saveCrash(CrashLog.buildReport(thread, e).toString())
            } catch (_: Throwable) {
            }
            previous?.uncaughtException(thread, e)
        }
    }
}
