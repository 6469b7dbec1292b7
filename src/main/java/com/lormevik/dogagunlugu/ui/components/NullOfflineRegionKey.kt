/*
 * Maps every item, whatever its value, to a null key.
 */
package com.lormevik.dogagunlugu.ui.components

private object NullOfflineRegionKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
