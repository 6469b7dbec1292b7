/*
 * Draws the expand or collapse arrow for one category by checking whether its id is in the shared
 * set of collapsed ids.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.data.CategoryEntity

internal class CategoryExpandIcon(
    private val category: CategoryEntity,
    private val collapsed: MutableState<Set<Int>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A collapsed category shows ExpandMore and an expanded one shows ExpandLess; reading
        // collapsed.value during composition makes the icon recompose when the set is replaced.
        Icon(
            if (collapsed.value.contains(category.id)) Icons.Default.ExpandMore
            else Icons.Default.ExpandLess,
            contentDescription = "Aç/kapat",
        )
    }
}
