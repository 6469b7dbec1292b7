/*
 * A no-argument action that marks one category for deletion by storing it in shared state.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.data.CategoryEntity

internal class CategoryStartDeleting(
    private val category: CategoryEntity,
    private val deleting: MutableState<CategoryEntity?>,
) : () -> Unit {
    override fun invoke() {
        // This replaces any category stored before, because the state holds only one category at a
        // time.
        deleting.value = category
    }
}
