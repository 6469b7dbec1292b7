/*
 * Resolves a lazy list index to its notification item's content type through the supplied
 * function.
 */
package com.lormevik.dogagunlugu.ui.cloud

internal class NotificationsTabContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
