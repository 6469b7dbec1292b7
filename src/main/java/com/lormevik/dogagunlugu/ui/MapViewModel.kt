package com.lormevik.dogagunlugu.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.data.AreaEntity
import com.lormevik.dogagunlugu.data.MapDao
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * The map screen's state from Room: routes, notes and areas, the route being recorded with its
 * points, and the points of the routes the user has made visible (the active one is drawn apart).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MapViewModel(application: Application) : AndroidViewModel(application) {
    val dao: MapDao = (application as DogaGunluguApp).database.mapDao()

    val routes: StateFlow<List<RouteEntity>> =
        dao.getAllRoutes().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val markers: StateFlow<List<MarkerEntity>> =
        dao.getAllMarkers().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val areas: StateFlow<List<AreaEntity>> =
        dao.getAllAreas().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeRoute: StateFlow<RouteEntity?> =
        dao.getActiveRouteFlow().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val activeRoutePoints: StateFlow<List<RoutePointEntity>> =
        MapViewModelSpecialFlow(activeRoute).distinctUntilChanged()
            .transformLatest { emitRoutePoints(this@MapViewModel, it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val visibleRoutePoints: StateFlow<Map<Int, List<RoutePointEntity>>> =
        combine(SettingsRepository.visibleRouteIds, activeRoute, MapViewModelVisibleRoutePointsCombiner()::invoke)
            .distinctUntilChanged()
            .transformLatest { emitVisibleRoutePoints(this@MapViewModel, it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    init {
        // Ids of routes that no longer exist are dropped from the visible set.
        viewModelScope.launch {
            dao.getAllRoutes().collect { list ->
                applyVisibleRouteIds(SettingsRepository.visibleRouteIds.value, list.map { it.id }.toSet())
            }
        }
    }

    fun setRouteVisible(id: Int, visible: Boolean) {
        val ids = SettingsRepository.visibleRouteIds.value
        SettingsRepository.setVisibleRouteIds(if (visible) ids + id else ids - id)
    }
}
