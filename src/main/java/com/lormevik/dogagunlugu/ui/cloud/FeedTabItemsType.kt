/*
 * Returns null for any item, so all rows get the same content type.
 */
package com.lormevik.dogagunlugu.ui.cloud

private object FeedTabItemsType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
