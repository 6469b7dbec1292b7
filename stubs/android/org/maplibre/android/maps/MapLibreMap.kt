// Stand-in for the MapLibre Android SDK's renderer classes, which need native code that can't load
// here: the map keeps its camera and style as plain state; feature queries test the GeoJSON
// geometry of the named layers against the screen box through the same projection.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Geometry
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/** A view that draws nothing; it gives its size to the map's projection and its taps and long presses to the map. */
class MapView(context: Context) : View(context) {
    private val map by lazy { MapLibreMap(this) }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onLongPress(e: MotionEvent) = map.longClick(PointF(e.x, e.y))
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            map.click(PointF(e.x, e.y))
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    // The screen forwards its lifecycle; there is no renderer to start or stop.
    fun onCreate(savedInstanceState: android.os.Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMap internal constructor(view: MapView) {

    /** A new position is taken at once (no animation); idle listeners hear of it on a later turn. */
    var cameraPosition: CameraPosition = CameraPosition.Builder().target(LatLng(0.0, 0.0)).zoom(0.0).build()
        set(value) {
            field = value
            Handler(Looper.getMainLooper()).post { idleListeners.toList().forEach { it.onCameraIdle() } }
        }

    private val idleListeners = ArrayList<OnCameraIdleListener>()

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners.add(listener) }

    fun removeOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners.remove(listener) }

    val projection = Projection({ cameraPosition }, { view.width }, { view.height }, view.resources.displayMetrics.density)

    private var current: Style? = null

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    private val longClickListeners = mutableListOf<OnMapLongClickListener>()

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) {
        longClickListeners += listener
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    /** A tap at a screen point goes to the listeners as a map position, until one takes it. */
    internal fun click(at: PointF) {
        val point = projection.fromScreenLocation(at)
        clickListeners.any { it.onMapClick(point) }
    }

    /** A long press at a screen point goes to the listeners as a map position, until one takes it. */
    internal fun longClick(at: PointF) {
        val point = projection.fromScreenLocation(at)
        longClickListeners.any { it.onMapLongClick(point) }
    }

    /** Null until the style has loaded, as in the real map. */
    val style: Style? get() = current?.takeIf { it.isFullyLoaded }

    /** The style loads on a later turn of the main looper, then [callback] gets it. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded?) {
        val s = Style(builder.uri)
        current = s
        Handler(Looper.getMainLooper()).post {
            if (current === s) {
                s.isFullyLoaded = true
                callback?.onStyleLoaded(s)
            }
        }
    }

    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> =
        queryRenderedFeatures(RectF(point.x, point.y, point.x, point.y), *layerIds)

    /** Features of the named layers (all layers if none) under [box], topmost layer first. */
    fun queryRenderedFeatures(box: RectF, vararg layerIds: String): List<Feature> {
        val st = style ?: return emptyList()
        return st.layers.asReversed().filter { layerIds.isEmpty() || it.id in layerIds }.flatMap { layer ->
            val src = st.getSource(layer.sourceId) as? GeoJsonSource
            src?.featureCollection?.features().orEmpty().filter { f -> f.geometry()?.let { hits(it, box) } == true }
        }
    }

    private fun screen(points: List<Point>) =
        points.map { projection.toScreenLocation(LatLng(it.latitude(), it.longitude())) }

    private fun inBox(p: PointF, r: RectF) = p.x >= r.left && p.x <= r.right && p.y >= r.top && p.y <= r.bottom

    private fun hits(g: Geometry, box: RectF): Boolean = when (g) {
        is Point -> inBox(screen(listOf(g))[0], box)
        is LineString -> screen(g.coordinates()).zipWithNext().any { (a, b) -> segmentHits(a, b, box) }
        is Polygon -> {
            val rings = g.coordinates().map { screen(it) }
            rings.any { r -> r.zipWithNext().any { (a, b) -> segmentHits(a, b, box) } } ||
                insidePolygon(PointF(box.centerX(), box.centerY()), rings)
        }
        else -> false
    }

    /** Liang–Barsky clipping: true when some part of segment a–b lies in [r]. */
    private fun segmentHits(a: PointF, b: PointF, r: RectF): Boolean {
        var t0 = 0f
        var t1 = 1f
        val dx = b.x - a.x
        val dy = b.y - a.y
        for ((p, q) in listOf(-dx to a.x - r.left, dx to r.right - a.x, -dy to a.y - r.top, dy to r.bottom - a.y)) {
            if (p == 0f) {
                if (q < 0) return false
            } else {
                val t = q / p
                if (p < 0) { if (t > t1) return false; if (t > t0) t0 = t } else { if (t < t0) return false; if (t < t1) t1 = t }
            }
        }
        return true
    }

    /** Even–odd rule over every ring, so holes are outside. */
    private fun insidePolygon(p: PointF, rings: List<List<PointF>>): Boolean {
        var inside = false
        for (ring in rings) for ((a, b) in ring.zipWithNext()) {
            if ((a.y > p.y) != (b.y > p.y) && p.x < a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y)) inside = !inside
        }
        return inside
    }
}
