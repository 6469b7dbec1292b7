/*
 * Computes the map area currently visible on screen; it returns null until both the map and its
 * view are ready.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.graphics.PointF
import android.view.View
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

/** Haritanın ekranda gösterdiği alan; harita hazır değilse veya görünüm ölçülmemişse null. */
internal fun visibleBounds(map: MapLibreMap?, view: View): LatLngBounds? {
    val p = map?.projection ?: return null
    // A view with zero width or height has not been laid out yet. In that case the corners would
    // not describe a real area, so no bounds are built.
    if (view.width == 0 || view.height == 0) return null
    return LatLngBounds.Builder()
        .include(p.fromScreenLocation(PointF(0f, 0f)))
        .include(p.fromScreenLocation(PointF(view.width.toFloat(), view.height.toFloat())))
        .build()
}
