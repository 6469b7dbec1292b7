/*
 * Exposes a flow of route-point lists as a flow of per-route maps. Each collection collects the
 * source once, and every list is grouped by the wrapping collector.
 */
package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.data.RoutePointEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapViewModelVisibleRoutePointsFlow(private val source: Flow<List<RoutePointEntity>>) : Flow<Map<Int, List<RoutePointEntity>>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, List<RoutePointEntity>>>) {
        source.collect(MapViewModelVisibleRoutePointsCollector(collector))
    }
}
