/*
 * Holds a marker: its position, note, media, links to other uuids, category, route and optional
 * weather, origin and alert data.
 */
package com.lormevik.dogagunlugu.data

/**
 * Fields from authorId onward take default values when a caller omits them.
 */
class PMarker(
    val uuid: String, val title: String, val note: String,
    val lat: Double, val lng: Double, val icon: String,
    val timestamp: Long, val routeUuid: String?, val altitude: Double?,
    val categoryUuid: String?, val hasLocation: Boolean,
    val linkedUuids: List<String>, val media: List<String>,
    val authorId: String? = null, val authorName: String? = null, val importedAt: Long? = null,
    /** Weather snapshot Json; null = hava bilinmiyor. */
    val weatherJson: String? = null,
    /** Proximity alert toggle. */
    val proximityAlert: Boolean = false,
    val seasonMonths: Int = 0,
)
