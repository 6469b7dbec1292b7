/*
 * Wraps a per-event key function as a lookup by list index.
 */
package com.lormevik.dogagunlugu.ui.cloud

import org.json.JSONObject

// Dizindeki etkinliğin satır key'ini verir.
internal class EventsPageItemKeys(
    private val key: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
