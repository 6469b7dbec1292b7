/*
 * Turns a list index into whatever contentType gives for the route at that index; the result may
 * be null.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.RouteEntity

private class RoutesListTypeLookup(
    private val contentType: (RouteEntity) -> Any?,
    private val items: List<RouteEntity>,
) : (Int) -> Any? {

    public override fun invoke(index: Int): Any? {
        return (contentType(items[index]))
    }
}
