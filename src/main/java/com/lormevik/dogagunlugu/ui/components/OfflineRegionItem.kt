/*
 * Draws one row of the offline region list for the item at a given index, showing its name, its
 * full string form and a delete button. Tapping delete only writes that region into the shared
 * toDelete state and removes nothing itself.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.lormevik.dogagunlugu.utils.OfflineRegionInfo

@Composable
private fun LazyItemScope.OfflineRegionItem(
    items: List<OfflineRegionInfo>, 
    toDelete: MutableState<OfflineRegionInfo?>, 
    index: Int
) {
    // The index must lie within items, or this lookup throws.
    val info = items[index]
    // A transparent container lets the list's own background show through behind each row.
    ListItem(
        headlineContent = { Text(info.name) },
        supportingContent = { Text(info.toString()) },
        leadingContent = { Icon(Icons.Default.Place, contentDescription = null) },
        trailingContent = {
            // Marks the region for deletion; the dialog asks for confirmation
            IconButton(onClick = { toDelete.value = info }) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}
