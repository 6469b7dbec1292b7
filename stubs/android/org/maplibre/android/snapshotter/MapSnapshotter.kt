// Stand-in for the MapLibre Android SDK's renderer classes, which need native code that can't load
// here: a snapshot is a plain bitmap of the requested size (no tiles are drawn) whose
// pixelForLatLng uses the same Web-Mercator projection as the map.
package org.maplibre.android.snapshotter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import kotlin.math.log2
import kotlin.math.min
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Projection

class MapSnapshotter(context: Context, private val options: Options) {

    class Options(internal val width: Int, internal val height: Int) {
        init {
            require(width > 0 && height > 0) { "Unable to create a snapshot with width or height set to 0" }
        }

        internal var styleUri: String? = null
        internal var cameraPosition: CameraPosition? = null
        internal var region: LatLngBounds? = null
        internal var showLogo = true

        fun withStyle(uri: String): Options = apply { styleUri = uri }
        fun withCameraPosition(position: CameraPosition): Options = apply { cameraPosition = position }
        fun withRegion(bounds: LatLngBounds): Options = apply { region = bounds }
        fun withLogo(show: Boolean): Options = apply { showLogo = show }
    }

    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(snapshot: MapSnapshot)
    }

    fun interface ErrorHandler {
        fun onError(error: String)
    }

    private var cancelled = false

    /** The snapshot is delivered on a later turn of the main looper, unless cancelled first. */
    fun start(callback: SnapshotReadyCallback, errorHandler: ErrorHandler?) {
        cancelled = false
        Handler(Looper.getMainLooper()).post {
            if (cancelled) return@post
            val bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(BACKGROUND)
            callback.onSnapshotReady(MapSnapshot(bitmap, camera()))
        }
    }

    fun cancel() { cancelled = true }

    /** A region wins over a camera position: it is fitted into the image, centred. */
    private fun camera(): CameraPosition {
        val r = options.region ?: return options.cameraPosition ?: CameraPosition.Builder().target(LatLng(0.0, 0.0)).zoom(0.0).build()
        val x0 = Projection.mercX(r.longitudeWest); val x1 = Projection.mercX(r.longitudeEast)
        val y0 = Projection.mercY(r.latitudeNorth); val y1 = Projection.mercY(r.latitudeSouth)
        val zoom = log2(min(options.width / (x1 - x0), options.height / (y1 - y0)) / 512.0).coerceIn(0.0, 25.5)
        return CameraPosition.Builder()
            .target(LatLng(Projection.latOf((y0 + y1) / 2), (x0 + x1) / 2 * 360.0 - 180.0))
            .zoom(zoom).build()
    }

    private companion object {
        const val BACKGROUND = 0xFFF2EFE9.toInt()
    }
}

class MapSnapshot internal constructor(val bitmap: Bitmap, camera: CameraPosition) {
    private val projection = Projection({ camera }, { bitmap.width }, { bitmap.height }, 1f)

    fun pixelForLatLng(latLng: LatLng): PointF = projection.toScreenLocation(latLng)
}
