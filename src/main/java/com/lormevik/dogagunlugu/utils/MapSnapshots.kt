/*
 * Renders static map images offscreen, draws a pin or a route on them, and keeps each result as a
 * PNG in the app cache under a caller-given key. Both forPoint and forRoute first try cached, then
 * build snapshotter options and call take, which runs one snapshot at a time on the main
 * dispatcher with a 15 second limit. The returned bitmap is copied into a mutable ARGB_8888
 * bitmap, and overlays are placed with snap.pixelForLatLng. The result is written out by save on
 * the IO dispatcher. A key that is already cached is returned as is, whatever coordinates, size or
 * colors are passed, so callers must encode those in the key.
 */
package com.lormevik.dogagunlugu.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import java.io.File
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.snapshotter.MapSnapshot
import org.maplibre.android.snapshotter.MapSnapshotter

/**
 * Statik harita görseli üretici. MapLibre Snapshotter ile
 * OpenFreeMap tile'larından offscreen bir görsel üretir; sonra üzerine
 * marker / rota çizer. PNG olarak cache'de tutar.
 */
object MapSnapshots {

    /**
     * Map style loaded by every snapshot this object takes.
     */
    private const val STYLE = "https://tiles.openfreemap.org/styles/liberty"

    /**
     * Calls mkdirs on every access and ignores its result, so callers never need to create the
     * directory first.
     */
    fun dir(context: Context): File =
        File(context.cacheDir, "snapshots").apply { mkdirs() }

    /**
     * Returns null when the file is missing, and also when decoding fails or throws.
     */
    fun cached(context: Context, key: String): Bitmap? {
        val f = File(dir(context), "$key.png")
        if (!f.exists()) return null
        return runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
    }

    fun clear(context: Context) {
        runCatching { dir(context).deleteRecursively() }
    }

    /** Tek noktalı görsel. Cache'de varsa onu döner. Üzerine kişiye özel pin çizilir. */
    suspend fun forPoint(
        context: Context,
        key: String,
        lat: Double,
        lng: Double,
        widthPx: Int,
        heightPx: Int,
        pinColor: Int
    ): Bitmap? {
        // A cache hit returns before any map work, without comparing lat, lng or size with the
        // stored image.
        cached(context, key)?.let { return it }
        val options = MapSnapshotter.Options(widthPx, heightPx)
            .withStyle(STYLE)
            .withCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(lat, lng))
                    .zoom(14.5)
                    .build()
            )
            .withLogo(false)
        val snap = take(context, options) ?: return null
        // Canvas needs a mutable bitmap, so the snapshot is copied with the mutable flag set
        // before anything is drawn.
        val bmp = snap.bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(bmp)
        // The camera is centred on this point, so the pin tip lands near the image centre.
        val p = snap.pixelForLatLng(LatLng(lat, lng))
        drawPin(c, p, pinColor, context.resources.displayMetrics.density)
        save(context, key, bmp)
        return bmp
    }

    /** Rota çizgili görsel; cache'lenir. */
    suspend fun forRoute(
        context: Context,
        key: String,
        points: List<Pair<Double, Double>>, // (lat, lng)
        widthPx: Int,
        heightPx: Int,
        lineColor: Int
    ): Bitmap? {
        // A route needs at least two points. Otherwise null is returned before the cache is even
        // checked.
        if (points.size < 2) return null
        cached(context, key)?.let { return it }

        var minLat = points[0].first; var maxLat = minLat
        var minLng = points[0].second; var maxLng = minLng
        for ((la, lo) in points) {
            if (la < minLat) minLat = la
            if (la > maxLat) maxLat = la
            if (lo < minLng) minLng = lo
            if (lo > maxLng) maxLng = lo
        }
        // The padding is 18% of the span, with a floor of 0.0015 degrees. A 0.01° span gets
        // 0.0018, while 0.005° gets 0.0015. A route that never moves still gets a non-empty
        // region.
        val padLat = max((maxLat - minLat) * 0.18, 0.0015)
        val padLng = max((maxLng - minLng) * 0.18, 0.0015)
        val bounds = LatLngBounds.Builder()
            .include(LatLng(maxLat + padLat, maxLng + padLng))
            .include(LatLng(minLat - padLat, minLng - padLng))
            .build()

        val options = MapSnapshotter.Options(widthPx, heightPx)
            .withStyle(STYLE)
            .withRegion(bounds)
            .withLogo(false)
        val snap = take(context, options) ?: return null
        val bmp = snap.bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(bmp)
        val d = context.resources.displayMetrics.density

        // This thins long routes to about 400 vertices. For example, 1000 points gives step 2, and
        // 399 points gives step 1.
        val step = max(1, points.size / 400)
        val path = Path()
        var first = true
        var i = 0
        while (i < points.size) {
            val (la, lo) = points[i]
            val p = snap.pixelForLatLng(LatLng(la, lo))
            if (first) { path.moveTo(p.x, p.y); first = false } else path.lineTo(p.x, p.y)
            i += step
        }
        // The last point is always appended because the step can skip it. When it was already
        // visited, this adds a zero-length segment.
        val last = points.last()
        val pLast = snap.pixelForLatLng(LatLng(last.first, last.second))
        path.lineTo(pLast.x, pLast.y)

        // The wider white stroke goes first, and the coloured stroke on top of it leaves a white
        // outline. Reversing the order would hide the colour.
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 7f * d; color = Color.WHITE
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        })
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 4f * d; color = lineColor
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        })

        // Dots are drawn after the path so the start and end markers sit above the line.
        val pFirst = snap.pixelForLatLng(LatLng(points.first().first, points.first().second))
        drawDot(c, pFirst, 0xFF2E7D32.toInt(), d) // başlangıç — yeşil
        drawDot(c, pLast, 0xFFC62828.toInt(), d)  // son — kırmızı

        save(context, key, bmp)
        return bmp
    }

    /**
     * A 7 dp white disc under a 5 dp coloured disc leaves a 2 dp white ring.
     */
    private fun drawDot(c: Canvas, p: PointF, color: Int, d: Float) {
        c.drawCircle(p.x, p.y, 7f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
        c.drawCircle(p.x, p.y, 5f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    }

    /**
     * The pin tip is at p, and the round head has diameter w at the top. With d=2, w=52 and h=68,
     * so the head spans from p.y-68 to p.y-16. The arc starts at 150°, clockwise from +x, and
     * sweeps 240° over the top. The lines to the tip then form the point.
     */
    private fun drawPin(c: Canvas, p: PointF, color: Int, d: Float) {
        val w = 26f * d; val h = 34f * d
        val path = Path().apply {
            addArc(RectF(p.x - w / 2, p.y - h, p.x + w / 2, p.y - h + w), 150f, 240f)
            lineTo(p.x, p.y); close()
        }
        // A translucent shadow oval is drawn first so the pin covers it.
        c.drawOval(
            RectF(p.x - 7f * d, p.y - 3f * d, p.x + 7f * d, p.y + 3f * d),
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0x55000000 }
        )
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2f * d; this.color = Color.WHITE
        })
        // The white centre dot sits at the head centre with radius 0.19·w.
        c.drawCircle(p.x, p.y - h + w / 2, w / 2 * 0.38f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
    }

    /**
     * Write failures are swallowed. The caller still gets the bitmap, but the next call will
     * render again.
     */
    private suspend fun save(context: Context, key: String, bmp: Bitmap) = withContext(Dispatchers.IO) {
        runCatching {
            File(dir(context), "$key.png").outputStream().use { out ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        }
    }

    /** MapSnapshotter'ı sıraya sokan kilit. */
    private val mutex = Mutex()

    /**
     * The mutex lets only one snapshot run at a time. The snapshotter is created and started on
     * the main dispatcher.
     */
    private suspend fun take(context: Context, options: MapSnapshotter.Options): MapSnapshot? =
        mutex.withLock {
            withContext(Dispatchers.Main) {
                var s: MapSnapshotter? = null
                // Callback dönmezse süre sınırı dolunca null döner ve snapshotter iptal edilir.
                withTimeoutOrNull(15_000L) {
                    // Constructor exceptions and the error callback both resume with null. The
                    // isActive checks stop a late callback from resuming a coroutine that the
                    // timeout already cancelled.
                    suspendCancellableCoroutine<MapSnapshot?> { cont ->
                        try {
                            val created = MapSnapshotter(context.applicationContext, options)
                            s = created
                            created.start(
                                { snapshot: MapSnapshot -> if (cont.isActive) cont.resume(snapshot) },
                                { _: String -> if (cont.isActive) cont.resume(null) }
                            )
                        } catch (_: Throwable) {
                            if (cont.isActive) cont.resume(null)
                        }
                    }
                }.also {
                    // A null result covers a timeout, an error or a failed construction. The
                    // cancel call is wrapped because s may be null or already finished.
                    if (it == null) runCatching { s?.cancel() }
                }
            }
        }
}
