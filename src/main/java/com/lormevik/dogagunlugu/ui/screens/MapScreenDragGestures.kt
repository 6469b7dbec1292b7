/*
 * Turns a drag on the map into a freehand outline in drawPoints. Each drag start replaces the
 * previous outline with one point. Later positions are appended only once they are far enough from
 * the last recorded one. On release, outlines of three or more points are simplified. Screen
 * offsets become LatLng through the current map's projection, and no points are recorded while the
 * map is null.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.graphics.PointF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lormevik.dogagunlugu.utils.AreaMath
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

internal suspend fun PointerInputScope.detectMapDragGestures(
    mapLibreMap: MutableState<MapLibreMap?>,
    drawPoints: MutableState<List<LatLng>>,
) {
    // Screen offset of the last recorded point. It is null before a drag and after one ends, so
    // the first move after a start that recorded nothing is always accepted.
    var last: Offset? = null
    detectDragGestures(
        onDragStart = { offset ->
            mapLibreMap.value?.let { m ->
                drawPoints.value = listOf(m.projection.fromScreenLocation(PointF(offset.x, offset.y)))
                last = offset
            }
        },
        onDrag = { change, _ ->
            mapLibreMap.value?.let { m ->
                val offset = change.position
                val prev = last
                // Only add a point once the pointer has moved more than 8 px from the last one
                if (prev == null || (offset - prev).getDistance() > 8f) {
                    drawPoints.value = drawPoints.value +
                        m.projection.fromScreenLocation(PointF(offset.x, offset.y))
                    last = offset
                }
            }
            change.consume()
        },
        onDragEnd = {
            if (drawPoints.value.size >= 3) {
                // Latitude/longitude pairs go to AreaMath.simplify with 4.0 as tolerance. Shorter
                // outlines are kept exactly as drawn.
                val simplified = AreaMath.simplify(
                    drawPoints.value.map { it.latitude to it.longitude },
                    4.0,
                )
                drawPoints.value = simplified.map { LatLng(it.first, it.second) }
            }
            last = null
        },
    )
}
