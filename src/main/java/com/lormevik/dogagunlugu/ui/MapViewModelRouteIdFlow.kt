/*
 * Turns a flow of routes into a flow of route ids by wrapping the downstream collector; the source
 * is collected only when this flow is.
 */
package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.data.RouteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapViewModelRouteIdFlow(private val source: Flow<RouteEntity?>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        source.collect(MapViewModelRouteIdCollector(collector))
    }
}
