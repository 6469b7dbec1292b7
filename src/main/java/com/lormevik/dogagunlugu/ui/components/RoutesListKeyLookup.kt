/*
 * Turns a list index into the key function's result for the route at that index; an out-of-range
 * index throws.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.RouteEntity

private class RoutesListKeyLookup(
    private val key: (RouteEntity) -> Any,
    private val items: List<RouteEntity>,
) : (Int) -> Any {

    public override fun invoke(index: Int): Any {
        return (key(items[index]))
    }
}
