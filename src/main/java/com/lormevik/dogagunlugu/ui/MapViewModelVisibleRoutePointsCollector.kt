/*
 * Regroups each emitted list of route points into a map keyed by route id, keeping list order; an
 * empty list emits an empty map.
 */
package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.data.RoutePointEntity
import kotlinx.coroutines.flow.FlowCollector

class MapViewModelVisibleRoutePointsCollector(private val downstream: FlowCollector<Map<Int, List<RoutePointEntity>>>) : FlowCollector<List<RoutePointEntity>> {
    override suspend fun emit(value: List<RoutePointEntity>) {
        downstream.emit(value.groupBy { it.routeId })
    }
}
