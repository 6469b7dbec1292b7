// Stand-in for the MapLibre Android SDK's renderer classes, which need native code that can't load
// here: sources keep their data (GeoJSON features, tile URLs, image and corners) as plain state.
package org.maplibre.android.style.sources

import android.graphics.Bitmap
import org.maplibre.android.geometry.LatLngQuad
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String, features: FeatureCollection) : Source(id) {
    var featureCollection: FeatureCollection = features
        private set

    fun setGeoJson(features: FeatureCollection) { featureCollection = features }
}

/** A TileJSON description: its version and tile URL templates. */
class TileSet(val tilejson: String, vararg val tiles: String) {
    var attribution: String? = null
}

class RasterSource(id: String, val tileSet: TileSet, val tileSize: Int) : Source(id)

class ImageSource(id: String, private var coordinates: LatLngQuad, private var image: Bitmap) : Source(id) {
    fun setCoordinates(quad: LatLngQuad) { coordinates = quad }
    fun setImage(bitmap: Bitmap) { image = bitmap }
}
