/*
 * Gives every row a null content type. The items lookup still throws for an index out of range.
 */
package com.lormevik.dogagunlugu.ui.cloud

internal class CommentItemsContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
