/*
 * Builds the item body a lazy list calls for each feed index. Each item is drawn as a post card
 * and followed by a thick divider. Tap and remove callbacks are wrapped in remembered action
 * objects.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal fun feedTabItemRenderer(
    items: List<Any>,
    onOpenThread: (PostThread) -> Unit,
    onShowOnMap: (JSONObject, Double?, Double?) -> Unit,
    itemsState: SnapshotStateList<Any?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val post = items[index] as JSONObject
    val openThread = remember(onOpenThread, post) { FeedTabOpenThreadAction(onOpenThread, post) }
    val remove = remember(post) { FeedTabRemoveAction(itemsState, post) }
    PostCard(post, openThread, remove, onShowOnMap)
    HorizontalDivider(thickness = 6.dp, color = MaterialTheme.colorScheme.surfaceContainerLow)
}
