/*
 * Flips one category between collapsed and expanded by changing the shared set of collapsed ids.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.data.CategoryEntity

internal class CategoryToggleCollapsed(
    private val category: CategoryEntity,
    private val collapsed: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is built and assigned so the state write notifies readers; for example, {3, 5}
        // toggled with id 3 becomes {5}.
        collapsed.value =
            if (collapsed.value.contains(category.id)) collapsed.value - category.id
            else collapsed.value + category.id
    }
}
