package com.lormevik.dogagunlugu.utils

import com.lormevik.dogagunlugu.BuildConfig

/** Dış servislere (Open-Meteo, Overpass) giden isteklerin ortak başlıkları. */
object Http {
    /** Uygulama adı ve sürümü, örn. "DogaGunlugu/2.2-beta (Android)". */
    const val USER_AGENT: String = "DogaGunlugu/" + BuildConfig.VERSION_NAME + " (Android)"
}
