/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.lormevik.dogagunlugu.ui.components

object CategoryListDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
