/*
 * Maps a list index to the content type that the given function computes for the item at that
 * index.
 */
package com.lormevik.dogagunlugu.ui.components

class RouteDetailItemsContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside the list throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
