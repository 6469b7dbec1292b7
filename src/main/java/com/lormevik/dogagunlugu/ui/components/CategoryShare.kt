/*
 * Binds one category to a share callback so it can serve as a no-argument click handler.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.CategoryEntity

internal class CategoryShare(
    private val onShare: (CategoryEntity) -> Unit,
    private val category: CategoryEntity,
) : () -> Unit {
    override fun invoke() = onShare(category)
}
