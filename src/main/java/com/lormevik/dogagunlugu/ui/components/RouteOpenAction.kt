/*
 * A reusable no-argument callback that hands its fixed route to onOpen each time it runs.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.RouteEntity

/** Rotayı açar. */
internal class RouteOpenAction(
    private val onOpen: (RouteEntity) -> Unit,
    private val route: RouteEntity,
) : () -> Unit {

    public override fun invoke() {
        onOpen(route)
    }
}
