/*
 * Adapts a per-item content-type function so it takes list indices instead of items.
 */
package com.lormevik.dogagunlugu.ui.components

private class OfflineRegionContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
