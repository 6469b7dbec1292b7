// Stand-in for the MapLibre Android SDK's renderer classes, which need native code that can't load
// here: MapLibre only holds the application context, there is no native library to start.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
