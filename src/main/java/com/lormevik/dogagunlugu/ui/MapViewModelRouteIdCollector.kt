/*
 * Forwards the id of each emitted route downstream, and forwards null when the route is null.
 */
package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.data.RouteEntity
import kotlinx.coroutines.flow.FlowCollector

class MapViewModelRouteIdCollector(private val downstream: FlowCollector<Int?>) : FlowCollector<RouteEntity?> {
    override suspend fun emit(value: RouteEntity?) {
        downstream.emit(value?.id)
    }
}
