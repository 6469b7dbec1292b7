/*
 * A no-argument action that marks one category for editing by storing it in shared state.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.data.CategoryEntity

internal class CategoryStartEditing(
    private val category: CategoryEntity,
    private val editing: MutableState<CategoryEntity?>,
) : () -> Unit {
    override fun invoke() {
        // This replaces any category stored before, because the state holds only one category at a
        // time.
        editing.value = category
    }
}
