/*
 * Reloads the feed by passing the same state to feedTabLoad with false as the last argument. That
 * flag's effect is decided inside feedTabLoad.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun feedTabReload(
    items: SnapshotStateList<JSONObject>, loading: MutableState<Boolean>,
    error: MutableState<String?>, explore: MutableState<Boolean>,
    cursor: MutableState<String?>
) = feedTabLoad(items, loading, error, explore, cursor, false)
