// Stand-in for the MapLibre Android SDK's renderer classes, which need native code that can't load
// here: the geometry value types (LatLng, LatLngBounds, LatLngQuad) as plain values.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

/** The four corners of an image on the map, in the order ImageSource takes them. */
class LatLngQuad(val topLeft: LatLng, val topRight: LatLng, val bottomRight: LatLng, val bottomLeft: LatLng)

class LatLngBounds internal constructor(
    val latitudeNorth: Double, val longitudeEast: Double,
    val latitudeSouth: Double, val longitudeWest: Double,
) {
    /** The smallest box holding every included point. */
    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(latLng: LatLng): Builder = apply { points.add(latLng) }

        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from less than 2 points" }
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude },
            )
        }
    }
}
