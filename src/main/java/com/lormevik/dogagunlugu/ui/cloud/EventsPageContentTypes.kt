/*
 * Wraps a per-event content-type function as a lookup by list index.
 */
package com.lormevik.dogagunlugu.ui.cloud

import org.json.JSONObject

// Dizindeki etkinliğin içerik türünü verir.
internal class EventsPageContentTypes(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
