package com.lormevik.dogagunlugu

import android.app.Application
import com.lormevik.dogagunlugu.data.AppDatabase

/**
 * Uygulama sınıfı: bileşenler veritabanına `(application as DogaGunluguApp).database` ile ulaşır.
 * The database is opened on first use through AppDatabase.getDatabase, so this and every direct
 * getDatabase caller share one instance.
 */
class DogaGunluguApp : Application() {
    val database: AppDatabase by lazy { AppDatabase.getDatabase(this) }
}
