/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.lormevik.dogagunlugu.ui.components

class CategoryListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
