/*
 * A no-argument action that starts adding under one category by writing to shared state.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.data.CategoryEntity

internal class CategoryStartAdding(
    private val category: CategoryEntity,
    private val adding: MutableState<Pair<Boolean, Int?>>,
) : () -> Unit {
    override fun invoke() {
        // The pair becomes true with this category's id, and anything reading the state sees the
        // new value.
        adding.value = true to category.id
    }
}
