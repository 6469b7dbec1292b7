/*
 * Adds and updates the app's own MapLibre style content: drawn areas as coloured polygons with
 * labels, nearby point icons, a live preview of the drawing tool, and a weather overlay made of a
 * raster heat map plus arrow and value symbols. `install` creates the GeoJSON sources, the arrow
 * image and the vector layers, guarding each one so repeat calls add nothing twice. The `set*`
 * methods and `renderWeather` then only replace source data; `getSourceAs(...)?.setGeoJson` does
 * nothing when a source is absent, so `install` must run on a style first. `renderWeather` creates
 * its image source and raster layer on first use, and `clearWeather` removes them again. `hitTest`
 * reads back the `poiId` and `areaId` properties that `setPois` and `setAreas` write into
 * features.
 */
package com.lormevik.dogagunlugu.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.lormevik.dogagunlugu.data.AREA_ALERT_NONE
import com.lormevik.dogagunlugu.data.AreaEntity
import com.lormevik.dogagunlugu.data.PoiEntity
import com.lormevik.dogagunlugu.data.latLngs
import com.lormevik.dogagunlugu.utils.Pois
import com.lormevik.dogagunlugu.utils.WeatherGrid
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngQuad
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.ImageSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * Uygulamaya özgü harita katmanları:
 *  - Çizili alanlar (renkli poligonlar + etiketler)
 *  - Yakındaki noktalar (su kaynağı / kamp alanı vb.)
 *  - Çizim aracının canlı önizlemesi (draft)
 *  - Hava durumu ızgara katmanı (Windy tarzı): raster ısı haritası + ok/değer
 *
 * Hava durumu ImageSource'u varsa yeniden oluşturulmaz, yalnızca görüntüsü ve
 * koordinatları güncellenir.
 *
 * Katmanlar ve kaynaklar [install] ile eklenir.
 */
object ExtraLayers {

    private const val SRC_AREAS = "doga-areas"
    /**
     * Public because callers use it, and `hitTest` queries it for area taps and `renderWeather`
     * inserts the heat map layer below it.
     */
    const val L_AREAS_FILL = "doga-areas-fill"
    private const val L_AREAS_LINE = "doga-areas-line"
    private const val L_AREAS_LABEL = "doga-areas-label"

    private const val SRC_POI = "doga-poi"
    /**
     * Public layer id, queried by `hitTest` inside a box around the tap.
     */
    const val L_POI = "doga-poi-layer"

    private const val SRC_DRAFT = "doga-draw-draft"
    private const val SRC_DRAFT_PTS = "doga-draw-draft-pts"
    private const val L_DRAFT_FILL = "doga-draw-fill"
    private const val L_DRAFT_LINE = "doga-draw-line"
    private const val L_DRAFT_PTS = "doga-draw-pts"

    // --- Hava durumu (Windy tarzı ısı haritası) ---
    private const val SRC_WX_IMG = "doga-wx-img"
    /**
     * One point source feeds both the arrow layer and the value label layer, so each grid point
     * carries both its text and its arrow properties.
     */
    private const val SRC_WX_PTS = "doga-wx-pts"
    private const val L_WX_IMG = "doga-wx-img-layer"
    private const val L_WX_ARROWS = "doga-wx-arrows"
    private const val L_WX_LABELS = "doga-wx-labels"
    private const val IMG_WIND = "doga-wind-arrow"

    // --- Renk ölçekleri (mutlak değer -> ARGB) ---
    private val PRECIP = listOf(
        0.0 to intArrayOf(0, 120, 180, 255), 0.05 to intArrayOf(0, 120, 180, 255),
        0.2 to intArrayOf(120, 120, 200, 255), 1.0 to intArrayOf(170, 30, 120, 240),
        3.0 to intArrayOf(200, 20, 60, 200), 6.0 to intArrayOf(215, 130, 30, 200),
        12.0 to intArrayOf(230, 210, 30, 90)
    )
    /**
     * Each stop pairs a value with [alpha, red, green, blue], in ascending value order as
     * `lerpColor` expects. Between stops channels are interpolated linearly. For example 5 °C lies
     * halfway between 0 and 10 and gives (170, 40, 155, 200).
     */
    private val TEMP = listOf(
        -15.0 to intArrayOf(170, 120, 40, 200), 0.0 to intArrayOf(170, 40, 110, 230),
        10.0 to intArrayOf(170, 40, 200, 170), 18.0 to intArrayOf(170, 140, 220, 60),
        25.0 to intArrayOf(170, 250, 200, 40), 32.0 to intArrayOf(180, 245, 110, 30),
        40.0 to intArrayOf(190, 210, 30, 40)
    )
    private val WIND = listOf(
        0.0 to intArrayOf(40, 120, 200, 120), 10.0 to intArrayOf(110, 120, 200, 120),
        25.0 to intArrayOf(160, 230, 210, 50), 40.0 to intArrayOf(180, 240, 130, 30),
        60.0 to intArrayOf(200, 210, 40, 40), 90.0 to intArrayOf(210, 140, 30, 160)
    )
    private val CLOUD = listOf(
        0.0 to intArrayOf(0, 255, 255, 255), 20.0 to intArrayOf(40, 235, 235, 240),
        60.0 to intArrayOf(140, 200, 200, 210), 100.0 to intArrayOf(200, 150, 150, 165)
    )
    private val HUM = listOf(
        0.0 to intArrayOf(150, 200, 140, 60), 40.0 to intArrayOf(120, 230, 210, 120),
        70.0 to intArrayOf(140, 90, 180, 220), 100.0 to intArrayOf(170, 20, 90, 200)
    )

    /**
     * Builds a fresh empty collection, used to create sources and to clear them.
     */
    private fun empty() = FeatureCollection.fromFeatures(emptyList<Feature>())

    /**
     * Converts dp to pixels with the screen density; at density 3, 26 dp gives 78 px.
     */
    private fun dp(context: Context, v: Float) = v * context.resources.displayMetrics.density

    fun install(style: Style, context: Context) {
        // Sources are created before any layer so that each layer below can bind to its source id.
        listOf(SRC_WX_PTS, SRC_AREAS, SRC_POI, SRC_DRAFT, SRC_DRAFT_PTS).forEach { id ->
            if (style.getSource(id) == null) style.addSource(GeoJsonSource(id, empty()))
        }
        // The arrow image must exist before the arrow layer references it. POI icons are
        // registered later in `setPois`, one per type.
        if (style.getImage(IMG_WIND) == null) style.addImage(IMG_WIND, windArrowBitmap(context))

        // Çizili alanlar
        if (style.getLayer(L_AREAS_FILL) == null) {
            val fill = FillLayer(L_AREAS_FILL, SRC_AREAS).withProperties(
                PropertyFactory.fillColor(Expression.get("color")),
                PropertyFactory.fillOpacity(0.18f)
            )
            // When that layer is present, the area fill goes beneath it, so its content draws over
            // the areas; otherwise the fill is appended on top.
            if (style.getLayer("doga-past-casing") != null) style.addLayerBelow(fill, "doga-past-casing") else style.addLayer(fill)
        }
        if (style.getLayer(L_AREAS_LINE) == null) {
            val line = LineLayer(L_AREAS_LINE, SRC_AREAS).withProperties(
                PropertyFactory.lineColor(Expression.get("color")),
                PropertyFactory.lineWidth(3f), PropertyFactory.lineOpacity(0.9f),
                PropertyFactory.lineJoin("round")
            )
            // Same placement rule as the fill, keeping outline and fill together under that layer.
            if (style.getLayer("doga-past-casing") != null) style.addLayerBelow(line, "doga-past-casing") else style.addLayer(line)
        }
        if (style.getLayer(L_AREAS_LABEL) == null) {
            // Appended last among the area layers, so names draw above the fill and outline. Text
            // takes each feature's own colour.
            style.addLayer(SymbolLayer(L_AREAS_LABEL, SRC_AREAS).withProperties(
                PropertyFactory.textField(Expression.get("label")),
                PropertyFactory.textSize(13f),
                PropertyFactory.textColor(Expression.get("color")),
                PropertyFactory.textHaloColor(Color.WHITE),
                PropertyFactory.textHaloWidth(2f),
                PropertyFactory.symbolPlacement("point")
            ))
        }

        // Yakındaki noktalar
        if (style.getLayer(L_POI) == null) {
            // Overlap and placement checks are off, so every POI icon draws even when icons crowd
            // together. Each icon name comes from the feature's `icon` property.
            style.addLayer(SymbolLayer(L_POI, SRC_POI).withProperties(
                PropertyFactory.iconImage(Expression.get("icon")),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("center")
            ))
        }

        // Çizim önizlemesi
        if (style.getLayer(L_DRAFT_FILL) == null) {
            // Shows only when `setDraft` sends a closed polygon.
            style.addLayer(FillLayer(L_DRAFT_FILL, SRC_DRAFT).withProperties(
                PropertyFactory.fillColor(Color.parseColor("#6A1B9A")),
                PropertyFactory.fillOpacity(0.15f)
            ))
        }
        if (style.getLayer(L_DRAFT_LINE) == null) {
            // Draws both an open line and the outline of a closed polygon from the same source.
            style.addLayer(LineLayer(L_DRAFT_LINE, SRC_DRAFT).withProperties(
                PropertyFactory.lineColor(Color.parseColor("#6A1B9A")),
                PropertyFactory.lineWidth(4f),
                PropertyFactory.lineDasharray(arrayOf(1.5f, 1f)),
                PropertyFactory.lineJoin("round")
            ))
        }
        if (style.getLayer(L_DRAFT_PTS) == null) {
            style.addLayer(CircleLayer(L_DRAFT_PTS, SRC_DRAFT_PTS).withProperties(
                PropertyFactory.circleRadius(5f),
                PropertyFactory.circleColor(Color.parseColor("#6A1B9A")),
                PropertyFactory.circleStrokeColor(Color.WHITE),
                PropertyFactory.circleStrokeWidth(2f)
            ))
        }

        // Hava durumu: ok/değer sembolleri (ısı haritası görüntü katmanı renderWeather'da eklenir)
        if (style.getLayer(L_WX_ARROWS) == null) {
            // Rotation, size and opacity come per feature from `rot`, `sz` and `ao`. Map alignment
            // keeps the arrows fixed to compass bearings as the map rotates.
            style.addLayer(SymbolLayer(L_WX_ARROWS, SRC_WX_PTS).withProperties(
                PropertyFactory.iconImage(IMG_WIND),
                PropertyFactory.iconRotate(Expression.get("rot")),
                PropertyFactory.iconSize(Expression.get("sz")),
                PropertyFactory.iconRotationAlignment("map"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconOpacity(Expression.get("ao"))
            ))
        }
        if (style.getLayer(L_WX_LABELS) == null) {
            // The offset pushes each value below its arrow, so both stay readable at the same
            // point.
            style.addLayer(SymbolLayer(L_WX_LABELS, SRC_WX_PTS).withProperties(
                PropertyFactory.textField(Expression.get("label")),
                PropertyFactory.textSize(12f),
                PropertyFactory.textColor(Color.parseColor("#212121")),
                PropertyFactory.textHaloColor(Color.WHITE),
                PropertyFactory.textHaloWidth(1.6f),
                PropertyFactory.textOffset(arrayOf(0f, 1.5f)),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true)
            ))
        }
    }

    /**
     * The layer is removed before its source, since the source is still in use while the layer
     * exists. The point source is kept and only emptied, because `install` owns it. Any exception
     * is swallowed, and the next `renderWeather` call rebuilds the image source and layer.
     */
    fun clearWeather(style: Style) {
        try {
            style.getLayer(L_WX_IMG)?.let { style.removeLayer(it) }
            style.getSource(SRC_WX_IMG)?.let { style.removeSource(it) }
            style.getSourceAs<GeoJsonSource>(SRC_WX_PTS)?.setGeoJson(empty())
        } catch (_: Exception) {}
    }

    /**
     * Izgaradan ısı haritasını (raster görüntü) + ızgara üzerine derece/ok sembollerini çizer.
     * hourIndex: grid.times içinde seçilen saat indeksi.
     */
    fun renderWeather(
        style: Style, grid: WeatherGrid, hourIndex: Int,
        kind: WeatherLayerKind, showWind: Boolean
    ) {
        // Expects `grid.times` to be non-empty. Out-of-range hours are clamped; with 24 times,
        // index 30 becomes 23.
        val h = hourIndex.coerceIn(0, grid.times.size - 1)
        // Only the chosen field colours the heat map and fills the labels. Wind direction and
        // speed always come from the wind arrays.
        val field = when (kind) {
            WeatherLayerKind.PRECIP -> grid.precip[h]
            WeatherLayerKind.TEMP -> grid.temp[h]
            WeatherLayerKind.WIND -> grid.wind[h]
            WeatherLayerKind.CLOUD -> grid.cloud[h]
            WeatherLayerKind.HUMIDITY -> grid.humidity[h]
        }

        // Raster görüntü: ızgaradan yumuşak ısı haritası
        val bmp = gridBitmap(grid, field, kind)
        // Corners go in the order top-left, top-right, bottom-right, bottom-left. The bitmap's top
        // row, built from grid row 0, is therefore stretched along `grid.north`.
        val quad = LatLngQuad(
            LatLng(grid.north, grid.west), LatLng(grid.north, grid.east),
            LatLng(grid.south, grid.east), LatLng(grid.south, grid.west)
        )
        val src = style.getSourceAs<ImageSource>(SRC_WX_IMG)
        // When the source already exists, only its corners and image change, so the raster layer
        // and its place in the stack stay as they are.
        if (src != null) { src.setCoordinates(quad); src.setImage(bmp) }
        else {
            style.addSource(ImageSource(SRC_WX_IMG, quad, bmp))
            val layer = RasterLayer(L_WX_IMG, SRC_WX_IMG).withProperties(
                PropertyFactory.rasterOpacity(0.62f),
                PropertyFactory.rasterResampling("linear"),
                PropertyFactory.rasterFadeDuration(0f)
            )
            // Placed below the area fill, so drawn areas and every layer above them stay visible
            // over the heat map.
            if (style.getLayer(L_AREAS_FILL) != null) style.addLayerBelow(layer, L_AREAS_FILL) else style.addLayer(layer)
        }

        // Semboller: ızgara noktaları (dört köşe hariç)
        val feats = mutableListOf<Feature>()
        for (r in 0 until grid.rows) {
            for (c in 0 until grid.cols) {
                // Skips only the four corner points: the first and last rows meet the first and
                // last columns.
                if ((r == 0 || r == grid.rows - 1) && (c == 0 || c == grid.cols - 1)) {
                    continue
                }
                // Fields are stored row-major, so on a 5-column grid the point at r = 2, c = 3
                // reads index 13.
                val i = r * grid.cols + c
                val v = field[i]
                val label = when (kind) {
                    // Rain below 0.05 gets a blank label, so light drizzle leaves no number on the
                    // map.
                    WeatherLayerKind.PRECIP -> if (v.isNaN() || v < 0.05) "" else
                        String.format(Locale.US, "%.1f", v)
                    WeatherLayerKind.TEMP -> if (v.isNaN()) "" else "${v.roundToInt()}°"
                    WeatherLayerKind.WIND -> if (v.isNaN()) "" else "${v.roundToInt()}"
                    WeatherLayerKind.CLOUD -> if (v.isNaN()) "" else "%${v.roundToInt()}"
                    WeatherLayerKind.HUMIDITY -> if (v.isNaN()) "" else "%${v.roundToInt()}"
                }
                val dir = grid.windDir[h][i]
                val speed = grid.wind[h][i]
                feats.add(Feature.fromGeometry(Point.fromLngLat(grid.lng(c), grid.lat(r))).apply {
                    addStringProperty("label", label)
                    // The arrow image points up, so a bearing is turned by 180°: a direction of 90
                    // rotates the arrow to 270. A missing direction leaves it unrotated.
                    addNumberProperty("rot", if (dir.isNaN()) 0.0 else (dir + 180.0) % 360.0)
                    // Size grows with speed from 0.55 at calm. Speed 20 gives 1.05, and 34 or more
                    // reaches the 1.4 cap.
                    addNumberProperty("sz", if (speed.isNaN()) 0.6 else (0.55 + speed / 40.0).coerceIn(0.55, 1.4))
                    // Hiding wind sets opacity to zero rather than dropping features, so value
                    // labels remain when arrows are off.
                    addNumberProperty("ao", if (showWind && !speed.isNaN()) 0.9 else 0.0)
                })
            }
        }
        // Replaces every point at once; points left over from a previous hour or kind do not
        // remain.
        style.getSourceAs<GeoJsonSource>(SRC_WX_PTS)?.setGeoJson(FeatureCollection.fromFeatures(feats))
    }

    /** Izgarayı yumuşak (bilinear) bir bitmap'e çevirir. */
    private fun gridBitmap(grid: WeatherGrid, field: DoubleArray, kind: WeatherLayerKind): Bitmap {
        // Each grid gap spans 28 pixels, and the trailing +1 puts the last grid row and column on
        // a pixel. For example, 5 columns give 4 × 28 + 1 = 113 pixels of width.
        val cell = 28 // piksel / hücre
        val w = (grid.cols - 1) * cell + 1
        val hgt = (grid.rows - 1) * cell + 1
        val px = IntArray(w * hgt)
        fun value(r: Int, c: Int): Double {
            val v = field[r * grid.cols + c]
            // Missing values count as 0, so NaN points blend in as the scale's lowest-end colour
            // instead of breaking the interpolation.
            return if (v.isNaN()) 0.0 else v
        }
        for (y in 0 until hgt) {
            val gy = y.toDouble() / cell
            // Clamping to rows − 2 keeps `r0 + 1` inside the grid. On the last pixel row, ty
            // becomes 1, so that row takes the bottom grid row's value exactly.
            val r0 = gy.toInt().coerceAtMost(grid.rows - 2).coerceAtLeast(0)
            val ty = gy - r0
            for (x in 0 until w) {
                val gx = x.toDouble() / cell
                val c0 = gx.toInt().coerceAtMost(grid.cols - 2).coerceAtLeast(0)
                val tx = gx - c0
                // Interpolates horizontally along the upper and lower grid rows, then vertically
                // between them. At x = 14 (tx = 0.5), each row gets the mean of its two
                // neighbours.
                val top = value(r0, c0) * (1 - tx) + value(r0, c0 + 1) * tx
                val bot = value(r0 + 1, c0) * (1 - tx) + value(r0 + 1, c0 + 1) * tx
                px[y * w + x] = colorFor(kind, top * (1 - ty) + bot * ty)
            }
        }
        return Bitmap.createBitmap(px, w, hgt, Bitmap.Config.ARGB_8888)
    }

    /**
     * Clamps each channel to 0..255 before packing them into one Android ARGB int.
     */
    private fun argb(a: Int, r: Int, g: Int, b: Int) =
        (a.coerceIn(0, 255) shl 24) or (r.coerceIn(0, 255) shl 16) or
        (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    /**
     * Values at or below the first stop take its colour, and values above the last stop take the
     * last colour. In between, it finds the first stop at or above v and blends each channel with
     * the stop before it. Rain of 0.1 lies a third of the way from 0.05 to 0.2, giving alpha 40,
     * red 120, green 187, blue 255.
     */
    private fun lerpColor(stops: List<Pair<Double, IntArray>>, v: Double): Int {
        if (v <= stops.first().first) {
            val c = stops.first().second; return argb(c[0], c[1], c[2], c[3])
        }
        for (i in 1 until stops.size) {
            val (v1, c1) = stops[i]
            if (v <= v1) {
                val (v0, c0) = stops[i - 1]
                val t = ((v - v0) / (v1 - v0)).coerceIn(0.0, 1.0)
                fun ch(a: Int, b: Int) = (a + (b - a) * t).roundToInt()
                return argb(ch(c0[0], c1[0]), ch(c0[1], c1[1]), ch(c0[2], c1[2]), ch(c0[3], c1[3]))
            }
        }
        val c = stops.last().second; return argb(c[0], c[1], c[2], c[3])
    }

    /**
     * Picks the stop table for the layer kind. Every kind goes through the same `lerpColor` path.
     */
    private fun colorFor(kind: WeatherLayerKind, v: Double): Int = when (kind) {
        WeatherLayerKind.PRECIP -> lerpColor(PRECIP, v)
        WeatherLayerKind.TEMP -> lerpColor(TEMP, v)
        WeatherLayerKind.WIND -> lerpColor(WIND, v)
        WeatherLayerKind.CLOUD -> lerpColor(CLOUD, v)
        WeatherLayerKind.HUMIDITY -> lerpColor(HUM, v)
    }

    /**
     * Fixed legend text per kind, kept separately from the stop tables above, so a change to
     * either one needs a matching edit to the other.
     */
    fun legend(kind: WeatherLayerKind): String = when (kind) {
        WeatherLayerKind.PRECIP -> "mm/saat: 0.2 açık mavi • 1 mor • 3 kırmızı • 6+ turuncu"
        WeatherLayerKind.TEMP -> "°C: 0 mavi • 10 camgöbeği • 18 yeşil • 25 sarı • 32 turuncu • 40 kırmızı"
        WeatherLayerKind.WIND -> "km/sa: 10 mavi • 25 yeşil • 40 sarı • 60 kırmızı • 90 mor"
        WeatherLayerKind.CLOUD -> "Bulutluluk %: beyaz-gri yoğunluk"
        WeatherLayerKind.HUMIDITY -> "Nem %: 40 yeşil • 70 mavi • 100 lacivert"
    }

    /** Rüzgâr oku simgesi (döndürme katmandaki "rot" özelliğiyle yapılır). */
    private fun windArrowBitmap(context: Context): Bitmap {
        // The square side is 26 dp in pixels. All path coordinates are fractions of that side, so
        // the shape scales with density.
        val s = dp(context, 26f).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val cx = s / 2f
        // Outlines an arrow pointing toward the top of the image, with its tip at 6 % of the
        // height and a narrow shaft down to 94 %. This upward direction is what the 180° offset in
        // `renderWeather` assumes.
        val head = Path().apply {
            moveTo(cx, s * 0.06f)
            lineTo(cx + s * 0.28f, s * 0.46f)
            lineTo(cx + s * 0.09f, s * 0.42f)
            lineTo(cx + s * 0.09f, s * 0.94f)
            lineTo(cx - s * 0.09f, s * 0.94f)
            lineTo(cx - s * 0.09f, s * 0.42f)
            lineTo(cx - s * 0.28f, s * 0.46f)
            close()
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#263238") }
        // Filled first, then stroked along the same path, so the light outline sits on top of the
        // dark body.
        cv.drawPath(head, fill)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dp(context, 1.3f)
        }
        cv.drawPath(head, stroke)
        return bmp
    }

    /**
     * Replaces the whole area source on each call, so the list passed in is the full set shown.
     */
    fun setAreas(style: Style, areas: List<AreaEntity>) {
        val feats = areas.mapNotNull { a ->
            val pts = a.latLngs()
            // Areas with fewer than three points cannot form a polygon and are dropped.
            if (pts.size < 3) return@mapNotNull null
            // The pairs are read as latitude first, longitude second. The first point is appended
            // again because a GeoJSON ring must end where it starts.
            val ring = pts.map { Point.fromLngLat(it.second, it.first) } + listOf(Point.fromLngLat(pts.first().second, pts.first().first))
            // `areaId` is read back by `hitTest`, and `color` drives the fill, outline and label
            // layers.
            Feature.fromGeometry(Polygon.fromLngLats(listOf(ring))).apply {
                addNumberProperty("areaId", a.id)
                // The mask drops the alpha byte, so a colour int of 0xFF2E7D32 becomes "#2E7D32".
                addStringProperty("color", String.format("#%06X", 0xFFFFFF and a.color))
                // Any alertMode other than AREA_ALERT_NONE puts a shield before the name.
                addStringProperty("label", (if (a.alertMode != AREA_ALERT_NONE) "🛡️ " else "") + a.name)
            }
        }
        style.getSourceAs<GeoJsonSource>(SRC_AREAS)?.setGeoJson(FeatureCollection.fromFeatures(feats))
    }

    /**
     * When hidden, the source is emptied rather than the layer removed, so showing the points
     * again needs only another call.
     */
    fun setPois(style: Style, context: Context, pois: List<PoiEntity>, visible: Boolean) {
        if (!visible) { style.getSourceAs<GeoJsonSource>(SRC_POI)?.setGeoJson(empty()); return }
        val feats = mutableListOf<Feature>()
        for (p in pois) {
            // Icons are named per type and registered once per style. Later points of the same
            // type reuse the image.
            val icon = "doga-poi-${p.type}"
            if (style.getImage(icon) == null) {
                style.addImage(icon, poiBitmap(context, Pois.emoji(p.type), p.type))
            }
            feats.add(Feature.fromGeometry(Point.fromLngLat(p.lng, p.lat)).apply {
                addStringProperty("icon", icon)
                // `poiId` is what `hitTest` returns for a tapped icon.
                addStringProperty("poiId", p.osmId)
            })
        }
        style.getSourceAs<GeoJsonSource>(SRC_POI)?.setGeoJson(FeatureCollection.fromFeatures(feats))
    }

    private fun poiBitmap(context: Context, emoji: String, type: String): Bitmap {
        val size = dp(context, 30f).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        // These three types get one colour pair for the background and ring; every other type gets
        // the other pair.
        val water = type == "drinking_water" || type == "spring" || type == "water_point"
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(if (water) "#E3F2FD" else "#FFF3E0")
        }
        // The radius is one pixel smaller than half the size, so the anti-aliased edge stays
        // inside the bitmap.
        cv.drawCircle(size / 2f, size / 2f, size / 2f - 1f, bg)
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(if (water) "#1E88E5" else "#EF6C00")
            style = Paint.Style.STROKE; strokeWidth = dp(context, 2f)
        }
        cv.drawCircle(size / 2f, size / 2f, size / 2f - dp(context, 1.5f), ring)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * 0.55f; textAlign = Paint.Align.CENTER
        }
        val fm = tp.fontMetrics
        // Subtracting half of ascent plus descent moves the baseline so the glyph's height is
        // centred on the circle's centre.
        cv.drawText(emoji, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, tp)
        return bmp
    }

    /**
     * Sends one feature to the shape source and up to one point per vertex to the vertex source.
     */
    fun setDraft(style: Style, points: List<LatLng>, closed: Boolean) {
        // A closed polygon needs at least three points, and its ring is closed by repeating the
        // first point. With two points, or when not closed, the draft is drawn as an open line.
        // Fewer than two points clear the shape.
        val line = if (points.size >= 3 && closed) {
            val ring = points.map { Point.fromLngLat(it.longitude, it.latitude) } +
                    listOf(Point.fromLngLat(points.first().longitude, points.first().latitude))
            FeatureCollection.fromFeatures(listOf(Feature.fromGeometry(Polygon.fromLngLats(listOf(ring)))))
        } else if (points.size >= 2) {
            FeatureCollection.fromFeatures(
                listOf(Feature.fromGeometry(LineString.fromLngLats(points.map { Point.fromLngLat(it.longitude, it.latitude) })))
            )
        } else empty()
        style.getSourceAs<GeoJsonSource>(SRC_DRAFT)?.setGeoJson(line)
        // 60'tan fazla köşede köşe noktaları gösterilmez
        val pts = (if (points.size > 60) emptyList() else points)
            .map { Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude)) }
        style.getSourceAs<GeoJsonSource>(SRC_DRAFT_PTS)?.setGeoJson(FeatureCollection.fromFeatures(pts))
    }

    /**
     * Result of `hitTest`: either a tapped area with its `areaId`, or a tapped POI with its
     * `poiId`.
     */
    sealed class Hit {
        class Area(val id: Int) : Hit()
        class Poi(val osmId: String) : Hit()
    }

    /** Dokunulan yerdeki POI veya çizili alanı bulur (ekran mesafesiyle). */
    fun hitTest(map: MapLibreMap, context: Context, latLng: LatLng): Hit? {
        // Returns no hit while the style is missing or not fully loaded, since rendered features
        // cannot be queried yet.
        val style = map.style ?: return null
        if (!style.isFullyLoaded) return null
        val screen = map.projection.toScreenLocation(latLng)
        val r = dp(context, 18f)
        // POIs are searched in a square reaching 18 dp on each side of the tap, so small icons are
        // easy to hit.
        val box = RectF(screen.x - r, screen.y - r, screen.x + r, screen.y + r)
        // Önce nokta çevresindeki POI'ler denenir
        val poi = map.queryRenderedFeatures(box, L_POI).firstNotNullOfOrNull {
            // A feature that lacks the property, or whose read throws, is skipped, and the next
            // one is tried.
            try { it.getStringProperty("poiId") } catch (_: Exception) { null }
        }
        // A POI hit wins over an area under the same tap, because the area query runs only when no
        // POI is found.
        if (poi != null) return Hit.Poi(poi)
        // Sonra çizili alan dolgusu
        val area = map.queryRenderedFeatures(screen, L_AREAS_FILL).firstNotNullOfOrNull { f ->
            try { f.getNumberProperty("areaId")?.toInt() } catch (_: Exception) { null }
        }
        if (area != null) return Hit.Area(area)
        return null
    }

    private fun clampLat(v: Double) = max(-85.0, min(85.0, v))
}
