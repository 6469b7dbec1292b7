/*
 * Maps a list index to the key that the given function computes for the item at that index.
 */
package com.lormevik.dogagunlugu.ui.components

class RouteDetailItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
