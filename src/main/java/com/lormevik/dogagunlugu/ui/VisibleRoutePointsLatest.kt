package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.data.RoutePointEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

// Görünür rotaların noktalarını tek akışta izleyip rota id'sine göre gruplar; küme boşsa boş harita yayar.
suspend fun FlowCollector<Map<Int, List<RoutePointEntity>>>.emitVisibleRoutePoints(
    model: MapViewModel,
    ids: Set<Int>,
) {
    // An empty id set skips the query and emits one empty map.
    val flow = if (ids.isEmpty()) flowOf(emptyMap()) else model.dao.getPointsForRoutesFlow(ids.toList()).map { rows ->
        val byRoute = rows.groupBy { it.routeId }
        // Every requested id gets an entry, which is empty when the route has no rows.
        ids.associateWith { id -> byRoute[id].orEmpty() }
    }
    emitAll(flow)
}
