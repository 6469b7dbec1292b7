package com.lormevik.dogagunlugu

/** Derleme aşaması (BuildConfig.APP_STAGE) ve ondan türeyen beta bayrağı. */
object AppInfo {
    val STAGE: String = BuildConfig.APP_STAGE

    /** Beta etiketi ve beta uyarısı yalnızca "BETA" aşamasındaki derlemelerde görünür. */
    val isBeta: Boolean get() = STAGE.equals("BETA", ignoreCase = true)
}
