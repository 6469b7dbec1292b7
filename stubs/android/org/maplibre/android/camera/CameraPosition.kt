// Stand-in for the MapLibre Android SDK's renderer classes, which need native code that can't load
// here: the camera as a plain value (target and zoom).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition internal constructor(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng?): Builder = apply { this.target = target }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}
