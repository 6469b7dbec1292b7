/*
 * Thin wrapper returning SyncEngine's local counts for the given context.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.content.Context
import com.lormevik.dogagunlugu.sync.SyncEngine

internal fun postLoginLocalCounts(context: Context): SyncEngine.LocalCounts =
    SyncEngine.localCounts(context)
