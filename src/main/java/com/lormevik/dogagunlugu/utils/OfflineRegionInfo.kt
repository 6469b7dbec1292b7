/*
 * Pairs a saved offline region with the name, creation time and style name decoded from its
 * metadata.
 */
package com.lormevik.dogagunlugu.utils

import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

data class OfflineRegionInfo(
    val region: OfflineRegion,
    val name: String,
    val createdAt: Long,
    val styleName: String? = null
) {
    /**
     * Null when the region's definition is not a tile pyramid definition.
     */
    val bounds: LatLngBounds?
        get() = (region.definition as? OfflineTilePyramidRegionDefinition)?.bounds
}
