/*
 * Builds a row's key from the item alone, without its index.
 */
package com.lormevik.dogagunlugu.ui.cloud

internal class FeedTabItemsKey(
    private val key: (item: Any?) -> Any, private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
