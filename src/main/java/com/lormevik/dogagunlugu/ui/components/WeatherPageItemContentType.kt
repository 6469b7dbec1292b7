package com.lormevik.dogagunlugu.ui.components

/** Content-type getter for itemsIndexed; every tab shares the default (null) content type. */
internal class WeatherPageItemContentType(
    private val items: List<Any?>
) : (Int) -> String? {
    override fun invoke(index: Int): String? {
        // Index lookup still throws when out of range; its value is discarded.
        items[index]
        return null
    }
}
