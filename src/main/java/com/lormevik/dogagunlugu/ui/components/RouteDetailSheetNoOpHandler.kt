package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.MarkerEntity

/**
 * Marker handler that ignores the marker it receives and returns null.
 */
object RouteDetailSheetNoOpHandler : Function1<MarkerEntity, Unit?> {
    override fun invoke(marker: MarkerEntity): Unit? = null
}
