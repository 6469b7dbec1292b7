/*
 * Adapts a per-item key function so it takes list indices instead of items.
 */
package com.lormevik.dogagunlugu.ui.components

private class OfflineRegionItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
