package com.lormevik.dogagunlugu.ui.components

/** Key getter for itemsIndexed over the day tabs. */
internal class WeatherPageItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Passes the item at index along with the index, so index must be within items.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
