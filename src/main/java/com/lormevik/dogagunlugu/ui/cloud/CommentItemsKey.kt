/*
 * Builds a row's key by passing its index and the item at that index to the key function.
 */
package com.lormevik.dogagunlugu.ui.cloud

internal class CommentItemsKey(
    private val key: (index: Int, item: Any?) -> Any, private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
