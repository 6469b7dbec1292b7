package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

private class RemovePostAction(
    private val items: SnapshotStateList<JSONObject>, private val post: JSONObject
) : () -> Unit {
    override fun invoke() {
        // Removes the first element equal to post; does nothing if it is absent.
        items.remove(post)
    }
}
