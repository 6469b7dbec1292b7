/*
 * Both accessors share one private preferences file and one key.
 */
package com.lormevik.dogagunlugu.ui.components

import android.content.Context

    // Son dışa aktarım zamanını saklar.
    object TransferPrefs {
        private const val PREFS = "dg_transfer"
        /**
         * Returns 0 when no export time has been stored.
         */
        fun lastExport(context: Context): Long =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("lastExport", 0L)
        /**
         * apply() commits asynchronously and returns before the write reaches disk.
         */
        fun setLastExport(context: Context, time: Long) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong("lastExport", time).apply()
    }
