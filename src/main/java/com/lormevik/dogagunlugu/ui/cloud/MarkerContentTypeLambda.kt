/*
 * Adapts an item-based contentType function to the index-based form, looking up items[index]
 * first.
 */
package com.lormevik.dogagunlugu.ui.cloud

/** Aynı kalıbın contentType param'ı için. */
internal class MarkerContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
