// Stand-in for the MapLibre Android SDK's renderer classes, which need native code that can't load
// here: the offline manager keeps its regions in memory (one manager per application context).
// A download works through the definition's tile pyramid one zoom level per main-looper turn,
// counting its tiles; nothing can be fetched here, so no bytes are stored.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.floor
import kotlin.math.pow
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Projection

private fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

interface OfflineRegionDefinition

class OfflineTilePyramidRegionDefinition(
    internal val styleURL: String,
    val bounds: LatLngBounds,
    internal val minZoom: Double,
    internal val maxZoom: Double,
    internal val pixelRatio: Float,
) : OfflineRegionDefinition {
    internal val zoomLevels get() = floor(minZoom).toInt()..floor(maxZoom).toInt()

    /** Tiles covering the bounds at zoom [z]. */
    internal fun tileCount(z: Int): Long {
        val n = 2.0.pow(z)
        fun tile(f: Double) = floor(f * n).toLong().coerceIn(0L, n.toLong() - 1)
        val xs = tile(Projection.mercX(bounds.longitudeEast)) - tile(Projection.mercX(bounds.longitudeWest)) + 1
        val ys = tile(Projection.mercY(bounds.latitudeSouth)) - tile(Projection.mercY(bounds.latitudeNorth)) + 1
        return xs * ys
    }
}

class OfflineRegionStatus internal constructor(
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val requiredResourceCount: Long,
) {
    val isComplete get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError internal constructor(val reason: String, val message: String)

class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val definition: OfflineRegionDefinition,
    val metadata: ByteArray,
) {
    /**
     * Nothing calls onError or mapboxTileCountLimitExceeded in this stub. MapLibre reports failed
     * downloads through onError.
     */
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }

    private val pyramid = definition as OfflineTilePyramidRegionDefinition
    private var observer: OfflineRegionObserver? = null
    private var state = STATE_INACTIVE
    private var running = false
    private var nextZoom = pyramid.zoomLevels.first
    private var completed = 0L

    /**
     * completedResourceSize is always 0 here, and the required count covers only the pyramid's
     * tiles. MapLibre reports stored bytes and also counts the style, sprites and glyphs it needs.
     */
    private fun status() = OfflineRegionStatus(completed, 0L, pyramid.zoomLevels.sumOf { pyramid.tileCount(it) })

    fun setObserver(observer: OfflineRegionObserver?) { this.observer = observer }

    fun setDownloadState(state: Int) {
        this.state = state
        if (state == STATE_ACTIVE && !running) { running = true; step() }
    }

    private fun step(): Unit = post {
        if (state != STATE_ACTIVE || !manager.holds(this)) { running = false; return@post }
        if (nextZoom <= pyramid.zoomLevels.last) completed += pyramid.tileCount(nextZoom++)
        val s = status()
        observer?.onStatusChanged(s)
        if (s.isComplete) running = false else step()
    }

    fun getStatus(callback: OfflineRegionStatusCallback): Unit = post { callback.onStatus(status()) }

    fun delete(callback: OfflineRegionDeleteCallback): Unit = post {
        if (manager.remove(this)) callback.onDelete() else callback.onError("The region was already deleted")
    }
}

class OfflineManager private constructor(private val context: Context) {

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)
        fun onError(error: String)
    }

    private val regions = ArrayList<OfflineRegion>()

    internal fun holds(region: OfflineRegion) = region in regions
    internal fun remove(region: OfflineRegion) = regions.remove(region)

    fun createOfflineRegion(definition: OfflineRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback): Unit = post {
        // Only tile-pyramid definitions are accepted; any other definition gets an error. MapLibre
        // can also download geometry-based regions.
        if (definition !is OfflineTilePyramidRegionDefinition) {
            callback.onError("Unsupported region definition")
        } else {
            callback.onCreate(OfflineRegion(this, definition, metadata).also { regions.add(it) })
        }
    }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback): Unit = post { callback.onList(regions.toTypedArray()) }

    companion object {
        private var instance: OfflineManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: OfflineManager(app).also { instance = it }
        }
    }
}
