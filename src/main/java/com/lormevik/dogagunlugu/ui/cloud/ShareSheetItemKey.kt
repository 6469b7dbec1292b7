/*
 * Maps a list index to the key the given function derives for that item.
 */
package com.lormevik.dogagunlugu.ui.cloud

internal class ShareSheetItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
