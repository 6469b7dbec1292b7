package com.lormevik.dogagunlugu.ui.screens

import com.lormevik.dogagunlugu.data.MarkerEntity

/**
 * What the note editor is open for: [existing] is the note being edited (null = a new note). A
 * new note starts at latitude/longitude (hızlı not: konumum, uzun basış: basılan yer); with
 * hasLocation false it is a library note. routeId ties a new note to the route being recorded.
 */
internal data class EditorState(
    val existing: MarkerEntity? = null,
    val latitude: Double = existing?.latitude ?: 0.0,
    val longitude: Double = existing?.longitude ?: 0.0,
    val altitude: Double? = existing?.altitude,
    val hasLocation: Boolean = existing?.hasLocation ?: true,
    val routeId: Int? = existing?.routeId,
)
