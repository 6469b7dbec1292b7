package com.lormevik.dogagunlugu.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.data.AreaEntity
import com.lormevik.dogagunlugu.data.CategoryEntity
import com.lormevik.dogagunlugu.data.MapDao
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.data.NoteLinkEntity
import com.lormevik.dogagunlugu.data.mediaList
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.data.encodeLatLngs
import com.lormevik.dogagunlugu.services.AreaGuard
import com.lormevik.dogagunlugu.utils.WeatherSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    val categories: StateFlow<List<CategoryEntity>> =
        dao.getAllCategories().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    // Saha notu → kütüphane notu bağları.
    val links: StateFlow<List<NoteLinkEntity>> =
        dao.getAllLinks().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeRoute: StateFlow<RouteEntity?> =
        dao.getActiveRouteFlow().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val activeRoutePoints: StateFlow<List<RoutePointEntity>> =
        MapViewModelRouteIdFlow(activeRoute).distinctUntilChanged()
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

    /**
     * Saves the editor's draft: new attachments are copied into the app's media folder (a copy
     * that fails is counted, not fatal), the note is inserted or updated with its links, files the
     * user removed are deleted, and the weather is stamped in the background. Null when the note
     * could not be written.
     */
    suspend fun saveNote(draft: NoteDraft): SaveResult? = try {
        val app = getApplication<Application>()
        val copied = withContext(Dispatchers.IO) { draft.newMedia.map { MediaStorage.saveFromUri(app, it) } }
        val media = (draft.keptMedia + copied.filterNotNull()).joinToString(",")
        // Boş başlık: rotadan ("Rota 3 · Not 2") ya da yedek başlıktan.
        val title = draft.title.trim().ifEmpty {
            val route = if (draft.autoNameFromRoute) draft.routeId?.let { dao.getRoute(it) } else null
            if (route != null) "${route.name} · Not ${dao.countMarkersForRoute(route.id) + 1}" else draft.fallbackTitle
        }
        val old = draft.existingId?.let { dao.getMarker(it) }
        val fields = { m: MarkerEntity ->
            m.copy(
                title = title, note = draft.note.trim(), iconType = draft.icon, mediaUris = media,
                latitude = draft.latitude, longitude = draft.longitude, altitude = draft.altitude,
                hasLocation = draft.hasLocation, categoryId = draft.categoryId, routeId = draft.routeId,
                proximityAlert = draft.proximityAlert, seasonMonths = draft.seasonMonths,
                timestamp = draft.timestamp ?: m.timestamp,
            )
        }
        val id = if (old != null) {
            dao.updateMarker(fields(old))
            old.id
        } else {
            dao.insertMarker(fields(MarkerEntity(title = title, note = "", latitude = 0.0, longitude = 0.0, iconType = ""))).toInt()
        }
        dao.setLinks(id, draft.linkedNoteIds)
        withContext(Dispatchers.IO) { draft.removedMedia.forEach { MediaStorage.delete(app, it) } }
        viewModelScope.launch { saveNoteInBackground(id) }
        SaveResult(id, copied.count { it == null })
    } catch (e: Exception) {
        null
    }

    /** Deletes the note with its links, then its attachment files. */
    fun deleteNote(note: MarkerEntity) {
        viewModelScope.launch {
            dao.deleteNote(note.id)
            withContext(Dispatchers.IO) { note.mediaList().forEach { MediaStorage.delete(getApplication(), it) } }
        }
    }

    /**
     * Fetches the note's weather again (WeatherSync stamps only notes without weather, so the old
     * stamp is cleared first and put back if nothing new came). True when a new stamp was written.
     */
    suspend fun refreshNoteWeather(markerId: Int): Boolean {
        val m = dao.getMarker(markerId) ?: return false
        if (m.weatherJson != null) dao.updateMarker(m.copy(weatherJson = null))
        val filled = WeatherSync.fillNote(dao, markerId)
        if (!filled && m.weatherJson != null) dao.updateMarkerWeather(markerId, m.weatherJson)
        return filled
    }

    /**
     * Saves a drawn area ((lat, lng) corners) and hands its id to [onSaved]. The area guard reads
     * its list again at the next fix.
     */
    fun saveArea(name: String, color: Int, points: List<Pair<Double, Double>>, alertMode: Int, onSaved: (Int) -> Unit) {
        viewModelScope.launch {
            val id = dao.insertArea(AreaEntity(name = name, color = color, points = encodeLatLngs(points), alertMode = alertMode)).toInt()
            AreaGuard.invalidate()
            notifyAreaSaved(onSaved, id)
        }
    }

    /** Writes a renamed, recoloured or re-moded area. */
    fun updateArea(area: AreaEntity) {
        viewModelScope.launch { dao.updateArea(area); AreaGuard.invalidate() }
    }

    fun deleteArea(area: AreaEntity) {
        viewModelScope.launch { dao.deleteArea(area.id); AreaGuard.invalidate() }
    }
}
