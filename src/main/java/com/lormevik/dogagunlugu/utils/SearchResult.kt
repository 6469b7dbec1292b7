/*
 * Immutable search hit pairing a display name and details with a map coordinate.
 */
package com.lormevik.dogagunlugu.utils

import org.maplibre.android.geometry.LatLng

data class SearchResult(
    val name: String,
    val details: String,
    val latLng: LatLng
)
