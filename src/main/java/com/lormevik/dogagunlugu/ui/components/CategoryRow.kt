/*
 * Pairs a category with its tree depth and child flag.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.CategoryEntity

data class CategoryRow(
    val category: CategoryEntity,
    val depth: Int,
    val hasChildren: Boolean,
)
