/*
 * Draws one entry of a lazy list from a JSON user object, and a tap toggles that user's id in a
 * shared audience list. The audience SnapshotStateList is the only mutable state, so each add or
 * remove recomposes the cells that read it and keeps every check badge in step.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ShareSheetItemContent(private val items: List<Any?>, private val audience: SnapshotStateList<String>) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast is unchecked, so the entry at index must be a JSONObject or a
        // ClassCastException is thrown.
        val item = items[index] as JSONObject
        val id = item.optString("id")
        val selected = id in audience
        // Tapping a user adds them to or removes them from the share audience
        val onClick: () -> Unit = remember(selected, id) { { if (selected) audience.remove(id) else audience.add(id) } }
        Column(
            modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                UserAvatar(item, 52)
                // Box stacks its children, so this badge sits over the avatar's bottom-end corner
                // only while the id is in the audience.
                if (selected) Box(Modifier.align(Alignment.BottomEnd).size(20.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(14.dp))
                }
            }
            // Shows only the first word of the name, so "Ada Lovelace" gives "Ada"; a name with no
            // space is shown whole.
            Text(item.optString("displayName").substringBefore(" "), maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
    }
}
