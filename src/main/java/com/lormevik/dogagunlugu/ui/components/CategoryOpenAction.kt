/*
 * Binds one category to an open callback, giving a no-argument action that passes that category
 * on.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.CategoryEntity

internal class CategoryOpenAction(
    private val onOpenCategory: (CategoryEntity) -> Unit,
    private val category: CategoryEntity,
) : () -> Unit {
    override fun invoke() = onOpenCategory(category)
}
