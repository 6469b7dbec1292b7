package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.RouteEntity

/** Rotanın id'si ile yeni anahtar durumunu onToggle'a iletir. */
internal class RouteToggleAction(
    private val onToggle: (Int, Boolean) -> Unit,
    private val route: RouteEntity,
) : (Boolean) -> Unit {

    public override fun invoke(it: Boolean) {
        // Only the id and the new Boolean state are forwarded.
        onToggle(route.id, it)
    }
}
