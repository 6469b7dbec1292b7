// Stand-in for the MapLibre Android SDK's renderer classes, which need native code that can't load
// here: a plain Web-Mercator projection of the camera over the view's size.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

/**
 * Screen pixels from the top-left of the view. The world is 512 × 2^zoom logical pixels wide, as
 * with MapLibre's 512-pixel tiles, times [pixelRatio]; the camera target is the view's centre.
 */
class Projection internal constructor(
    private val camera: () -> CameraPosition,
    private val width: () -> Int,
    private val height: () -> Int,
    private val pixelRatio: Float,
) {
    private fun worldSize() = 512.0 * 2.0.pow(camera().zoom) * pixelRatio

    fun toScreenLocation(latLng: LatLng): PointF {
        val c = camera().target ?: LatLng(0.0, 0.0)
        val s = worldSize()
        return PointF(
            ((mercX(latLng.longitude) - mercX(c.longitude)) * s + width() / 2.0).toFloat(),
            ((mercY(latLng.latitude) - mercY(c.latitude)) * s + height() / 2.0).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val c = camera().target ?: LatLng(0.0, 0.0)
        val s = worldSize()
        val x = mercX(c.longitude) + (point.x - width() / 2.0) / s
        val y = mercY(c.latitude) + (point.y - height() / 2.0) / s
        return LatLng(latOf(y), x * 360.0 - 180.0)
    }

    internal companion object {
        private const val MAX_LAT = 85.051128779806604

        /** Longitude and latitude as fractions of the world, 0 at the west / north edge. */
        fun mercX(lng: Double) = (lng + 180.0) / 360.0

        fun mercY(lat: Double): Double {
            val s = sin(Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT)))
            return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
        }

        fun latOf(y: Double) = Math.toDegrees(2 * atan(exp((0.5 - y) * 2 * PI)) - PI / 2)
    }
}
