package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.data.RoutePointEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Rota id'si yoksa boş liste, varsa o rotanın noktalarını yayar; flatMapLatest içinde eski akış iptal edilir. */
suspend fun FlowCollector<List<RoutePointEntity>>.emitRoutePoints(model: MapViewModel, id: Int?) =
    emitAll(if (id == null) flowOf(emptyList<RoutePointEntity>())
            else model.dao.getPointsForRouteFlow(id))
