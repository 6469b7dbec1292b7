// Stand-in for the MapLibre Android SDK's renderer classes, which need native code that can't load
// here: a style holds its sources, layers (in drawing order) and images as plain state.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val uri: String?, val json: String? = null) {

    class Builder {
        internal var uri: String? = null
        internal var json: String? = null
        fun fromUri(uri: String): Builder = apply { this.uri = uri }
        fun fromJson(json: String): Builder = apply { this.json = json }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    var isFullyLoaded = false
        internal set

    private val sources = LinkedHashMap<String, Source>()
    /** Bottom first: a layer draws over every layer before it. */
    internal val layers = ArrayList<Layer>()
    private val images = HashMap<String, Bitmap>()

    fun addSource(source: Source) {
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun getSource(id: String): Source? = sources[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    /** A source that a layer still reads from is kept, as in the real map. */
    fun removeSource(source: Source): Boolean {
        if (layers.any { it.sourceId == source.id }) return false
        return sources.remove(source.id) != null
    }

    fun addLayer(layer: Layer) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layers.add(layer)
    }

    fun addLayerBelow(layer: Layer, below: String) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        val i = layers.indexOfFirst { it.id == below }
        check(i >= 0) { "Could not find layer $below" }
        layers.add(i, layer)
    }

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    fun removeLayer(layer: Layer): Boolean = layers.removeAll { it.id == layer.id }

    fun addImage(name: String, bitmap: Bitmap) { images[name] = bitmap }

    fun getImage(name: String): Bitmap? = images[name]
}
