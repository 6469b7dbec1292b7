/*
 * Adds the app's overlay content to a MapLibre style and keeps it current: route lines with
 * direction arrows, planned and draft routes, navigation legs, start/end flags, note pins and a
 * search pin. install must run first on each style, because it creates every GeoJSON source, image
 * and layer once, in a fixed stacking order. The set* methods then only replace the data of an
 * existing source, and do nothing if that source is missing. Features carry "kind", "routeId",
 * "id" and "icon" properties. The symbol layers read "icon", and hitTest reads "id" and "routeId"
 * to turn a tap into a note or route hit.
 */
package com.lormevik.dogagunlugu.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * MapLibre stili üzerine rota çizgileri, yön okları, pin sembolleri ve
 * navigasyon yolunu GeoJSON katmanları olarak ekler/günceller.
 */
object MapLayers {

    /**
     * Source ids. Each one is created in install as an empty GeoJsonSource (the trails source as a
     * raster source), and the matching setter later fills it with setGeoJson.
     */
    private const val SRC_PAST = "doga-past-src"
    private const val SRC_ACTIVE = "doga-active-src"
    private const val SRC_NAV_CAR = "doga-nav-car-src"
    private const val SRC_NAV_WALK = "doga-nav-walk-src"
    private const val SRC_FLAGS = "doga-flags-src"

    /**
     * Keys under which install registers bitmaps with the style. Symbol layers refer to them
     * either directly or through a feature's "icon" property.
     */
    private const val IMG_ARROW = "doga-arrow"
    private const val IMG_FLAG_START = "doga-flag-start"
    private const val IMG_FLAG_END = "doga-flag-end"
    /**
     * Layer ids. The non-private ones are visible outside the object; hitTest queries L_NOTES,
     * L_FLAGS, L_ACTIVE_LINE, L_PAST_LINE and L_PLANNED.
     */
    const val L_PAST_CASING = "doga-past-casing"
    const val L_PAST_LINE = "doga-past-line"
    private const val L_PAST_ARROW = "doga-past-arrow"
    const val L_ACTIVE_CASING = "doga-active-casing"
    const val L_ACTIVE_LINE = "doga-active-line"
    private const val L_ACTIVE_ARROW = "doga-active-arrow"
    private const val L_NAV_CAR = "doga-nav-car"
    private const val L_NAV_WALK = "doga-nav-walk"
    const val L_FLAGS = "doga-flags"

    private const val SRC_NOTES = "doga-notes-src"
    const val L_NOTES = "doga-notes"

    private const val SRC_PLANNED = "doga-planned-src"
    const val L_PLANNED = "doga-planned"
    private const val L_PLANNED_CASING = "doga-planned-casing"

    // Waymarked Trails yürüyüş rotası üst-katmanı.
    private const val SRC_TRAILS = "doga-trails-src"
    private const val L_TRAILS = "doga-trails"

    /**
     * [trailsOverlay] true ise Waymarked Trails yürüyüş (renkli patikalar/rotalar)
     * raster üst katmanını ekler.
     */
    fun install(style: Style, context: Context, routeActiveColor: Int, routePastColor: Int, trailsOverlay: Boolean = false) {
        // Patika üst-katmanı (alttaki baz karonun ÜSTÜNE; OSM verisi).
        if (trailsOverlay && style.getSource(SRC_TRAILS) == null) {
            // Failures while adding the raster overlay are swallowed, so the route layers below
            // are still installed.
            try {
                // Tiles are 256 px. Because addSource is only reached when SRC_TRAILS is absent, a
                // second install on the same style does not add the overlay again.
                style.addSource(
                    RasterSource(
                        SRC_TRAILS,
                        TileSet("2.1.0", "https://tile.waymarkedtrails.org/hiking/{z}/{x}/{y}.png")
                            .apply { attribution = "© waymarkedtrails.org, © OpenStreetMap katkıcıları" },
                        256,
                    ),
                )
                // Added before every other layer in install, so it sits under all of this object's
                // lines and pins.
                style.addLayer(
                    RasterLayer(L_TRAILS, SRC_TRAILS)
                        .withProperties(PropertyFactory.rasterOpacity(0.9f)),
                )
            } catch (_: Exception) {
            }
        }

        // Each image is drawn and registered only if the style lacks it, so repeated install calls
        // reuse the existing bitmaps.
        if (style.getImage(IMG_SEARCH) == null) style.addImage(IMG_SEARCH, searchPinBitmap(context))
        if (style.getImage(IMG_ARROW) == null) style.addImage(IMG_ARROW, arrowBitmap(context))
        if (style.getImage(IMG_FLAG_START) == null) style.addImage(IMG_FLAG_START, flagBitmap(context, isStart = true))
        if (style.getImage(IMG_FLAG_END) == null) style.addImage(IMG_FLAG_END, flagBitmap(context, isStart = false))

        // Every GeoJSON source starts empty. The layers added below need their source to exist,
        // and the set* methods silently skip a missing source, so this loop must run before any
        // data update.
        for (src in listOf(SRC_PAST, SRC_ACTIVE, SRC_NAV_CAR, SRC_NAV_WALK, SRC_FLAGS, SRC_NOTES, SRC_SEARCH, SRC_PLANNED, SRC_PLAN_DRAFT, SRC_PLAN_DRAFT_PTS)) {
            if (style.getSource(src) == null) style.addSource(GeoJsonSource(src, emptyCollection()))
        }

        // Geçilen rotalar (soluk)
        addLineIfMissing(style, L_PAST_CASING, SRC_PAST, Color.WHITE, 8f, 0.55f)
        // Width 4.5 over the 8-wide white casing leaves a 1.75 px white rim on each side. Layers
        // added later in install are drawn above earlier ones.
        addLineIfMissing(style, L_PAST_LINE, SRC_PAST, routePastColor, 4.5f, 0.7f)
        // Arrows come right after their line, so they are drawn over it.
        addArrowIfMissing(style, L_PAST_ARROW, SRC_PAST, 0.75f)

        // Planlanan güzergahlar (KESİKLİ turuncu).
        if (style.getLayer(L_PLANNED_CASING) == null) {
            // Same white casing as addLineIfMissing but without its helper, because the dashed
            // line above it takes a different property set.
            style.addLayer(
                LineLayer(L_PLANNED_CASING, SRC_PLANNED).withProperties(
                    PropertyFactory.lineColor(Color.WHITE),
                    PropertyFactory.lineWidth(8f),
                    PropertyFactory.lineOpacity(0.7f),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                ),
            )
        }
        // The dash array is measured in line widths: 2 × 4.5 = 9 on and 1.2 × 4.5 = 5.4 off.
        if (style.getLayer(L_PLANNED) == null) {
            style.addLayer(
                LineLayer(L_PLANNED, SRC_PLANNED).withProperties(
                    PropertyFactory.lineColor(Color.parseColor("#EF6C00")),
                    PropertyFactory.lineWidth(4.5f),
                    PropertyFactory.lineDasharray(arrayOf(2f, 1.2f)),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                ),
            )
        }

        // Aktif rota (beyaz dış çizgi + canlı renk + hareket okları)
        addLineIfMissing(style, L_ACTIVE_CASING, SRC_ACTIVE, Color.WHITE, 10f, 1f)
        // The active route is added after the past and planned routes, so it is drawn over them
        // where they overlap.
        addLineIfMissing(style, L_ACTIVE_LINE, SRC_ACTIVE, routeActiveColor, 6f, 1f)
        addArrowIfMissing(style, L_ACTIVE_ARROW, SRC_ACTIVE, 0.9f)

        // Navigasyon: araç yolu (mor) ve yürüyüş bacağı (kesik mavi)
        if (style.getLayer(L_NAV_CAR) == null) {
            // The car leg has no source data until setNavigation supplies at least two points.
            style.addLayer(LineLayer(L_NAV_CAR, SRC_NAV_CAR).withProperties(
                PropertyFactory.lineColor(Color.parseColor("#7B1FA2")), PropertyFactory.lineWidth(7f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND), PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)))
        }
        if (style.getLayer(L_NAV_WALK) == null) {
            style.addLayer(LineLayer(L_NAV_WALK, SRC_NAV_WALK).withProperties(
                PropertyFactory.lineColor(Color.parseColor("#1E88E5")), PropertyFactory.lineWidth(5f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND), PropertyFactory.lineDasharray(arrayOf(1.5f, 1.5f))))
        }

        // Başlangıç/bitiş bayrakları ÜSTTE
        if (style.getLayer(L_FLAGS) == null) {
            // The icon is chosen per feature from its "icon" property, which setFlags fills with
            // one of the two flag image keys.
            style.addLayer(SymbolLayer(L_FLAGS, SRC_FLAGS).withProperties(
                PropertyFactory.iconImage(Expression.get("icon")),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)))
        }

        // Notlar (kullanıcı ekleme noktaları): emoji iğnesi, dokunma testinde seçilir.
        if (style.getLayer(L_NOTES) == null) {
            // setNotes registers each feature's "icon" image before it sets the source data, so
            // the layer never looks up an unknown key.
            style.addLayer(SymbolLayer(L_NOTES, SRC_NOTES).withProperties(
                PropertyFactory.iconImage(Expression.get("icon")),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)))
        }

        // Rota planlama: elle çizim önizlemesi (kesikli mor çizgi + köşe noktaları).
        if (style.getLayer(L_PLAN_DRAFT) == null) {
            // Draft line and vertex circles read separate sources, so a single tapped point can be
            // shown without a line.
            style.addLayer(LineLayer(L_PLAN_DRAFT, SRC_PLAN_DRAFT).withProperties(
                PropertyFactory.lineColor(Color.parseColor("#6A1B9A")),
                PropertyFactory.lineWidth(5f),
                PropertyFactory.lineDasharray(arrayOf(1.5f, 1.0f)),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)))
        }
        if (style.getLayer(L_PLAN_DRAFT_PTS) == null) {
            // Circles are added after the draft line and so are drawn on top of it.
            style.addLayer(CircleLayer(L_PLAN_DRAFT_PTS, SRC_PLAN_DRAFT_PTS).withProperties(
                PropertyFactory.circleRadius(6f),
                PropertyFactory.circleColor(Color.parseColor("#6A1B9A")),
                PropertyFactory.circleStrokeColor(Color.WHITE),
                PropertyFactory.circleStrokeWidth(2f)))
        }

        // Adres araması hedef iğnesi (tüm çizimlerin üstünde).
        installSearchLayer(style)
    }

    /**
     * Planlanan güzergâhları KESİKLİ çizgi olarak çizer. 2'den az noktalılar atlanır.
     */
    fun setPlannedRoutes(style: Style, routes: Map<Int, List<RoutePointEntity>>) {
        // Entries with fewer than two points give null from lineFeature and are dropped. An empty
        // map clears the source.
        val features = routes.mapNotNull { (routeId, pts) -> lineFeature(pts, routeId) }
        (style.getSourceAs<GeoJsonSource>(SRC_PLANNED))?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    // ===== Manuel rota planlama: elle çizim önizlemesi (hayalet rota) =====
    private const val SRC_PLAN_DRAFT = "doga-plan-draft-src"
    private const val SRC_PLAN_DRAFT_PTS = "doga-plan-draft-pts-src"
    private const val L_PLAN_DRAFT = "doga-plan-draft"
    private const val L_PLAN_DRAFT_PTS = "doga-plan-draft-pts"

    /** Elle çizilen ara noktaları önizleme olarak çizer (boşsa temizler). */
    fun setPlanDraft(style: Style, points: List<LatLng>) {
        // With one point only the vertex source gets data, so the user sees a dot but no line.
        // Point.fromLngLat takes longitude first, the reverse of LatLng.
        val line = if (points.size < 2) emptyCollection() else
            FeatureCollection.fromFeatures(listOf(
                Feature.fromGeometry(LineString.fromLngLats(points.map { Point.fromLngLat(it.longitude, it.latitude) }))))
        // The vertex collection has one feature per point, and its order follows the points list.
        val pts = FeatureCollection.fromFeatures(points.map {
            Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude))
        })
        // Both sources are replaced on every call, so the caller always passes the full point list
        // and not an increment.
        style.getSourceAs<GeoJsonSource>(SRC_PLAN_DRAFT)?.setGeoJson(line)
        style.getSourceAs<GeoJsonSource>(SRC_PLAN_DRAFT_PTS)?.setGeoJson(pts)
    }

    // ===== Adres araması hedef iğnesi =====
    private const val SRC_SEARCH = "doga-search-src"
    private const val L_SEARCH = "doga-search"
    private const val IMG_SEARCH = "doga-search-pin"

    /**
     * Called last in install, which makes the search pin the topmost of this object's layers.
     */
    private fun installSearchLayer(style: Style) {
        // Unlike the notes and flags layers, the icon here is a fixed key and not a per-feature
        // property.
        if (style.getLayer(L_SEARCH) == null) {
            style.addLayer(
                SymbolLayer(L_SEARCH, SRC_SEARCH).withProperties(
                    PropertyFactory.iconImage(IMG_SEARCH),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                    PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true),
                ),
            )
        }
    }

    /** Hedef iğnesini [latLng]'ye koyar; null ise kaldırır. */
    fun setSearchPin(style: Style, latLng: LatLng?) {
        // Passing null replaces the source with an empty collection, which hides the pin.
        val fc = if (latLng == null) emptyCollection() else FeatureCollection.fromFeatures(listOf(
            Feature.fromGeometry(Point.fromLngLat(latLng.longitude, latLng.latitude)),
        ))
        style.getSourceAs<GeoJsonSource>(SRC_SEARCH)?.setGeoJson(fc)
    }

    /**
     * A fresh mutable list on each call, used for the initial data of every source and for
     * clearing.
     */
    private fun emptyCollection(): FeatureCollection = FeatureCollection.fromFeatures(arrayListOf())

    // ---- Çizgi / ok katmanları ----

    private fun addLineIfMissing(
        style: Style, id: String, source: String, color: Int, width: Float, opacity: Float,
    ) {
        // The layer's properties are fixed when it is first added. Calling install again with
        // other colors does not recolor an existing layer.
        if (style.getLayer(id) != null) return
        style.addLayer(
            LineLayer(id, source).withProperties(
                PropertyFactory.lineColor(color),
                PropertyFactory.lineWidth(width),
                PropertyFactory.lineOpacity(opacity),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            ),
        )
    }

    private fun addArrowIfMissing(style: Style, id: String, source: String, size: Float) {
        // symbolPlacement LINE repeats the arrow along each line about every 110 px, and a
        // line-placed icon turns with the line's direction.
        if (style.getLayer(id) != null) return
        // Overlap and placement checks are off, so arrows are not hidden by collision with other
        // symbols.
        style.addLayer(
            SymbolLayer(id, source).withProperties(
                PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                PropertyFactory.symbolSpacing(110f),
                PropertyFactory.iconImage(IMG_ARROW),
                PropertyFactory.iconSize(size),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
            ),
        )
    }

    // ---- Veri güncellemeleri ----

    private fun lineFeature(points: List<RoutePointEntity>, routeId: Int): Feature? {
        // A LineString needs at least two positions. Returning null lets callers drop the route or
        // clear the source.
        if (points.size < 2) return null
        val coords = points.map { Point.fromLngLat(it.longitude, it.latitude) }
        return Feature.fromGeometry(LineString.fromLngLats(coords)).apply {
            // The "routeId" property is what hitTest reads back from the line layers to report
            // MapHit.Route.
            addStringProperty("kind", "route"); addNumberProperty("routeId", routeId)
        }
    }

    /**
     * The map key becomes each feature's routeId. The whole source is replaced, so a route missing
     * from the map disappears.
     */
    fun setPastRoutes(style: Style, routes: Map<Int, List<RoutePointEntity>>) {
        val features = routes.mapNotNull { (id, pts) -> lineFeature(pts, id) }
        style.getSourceAs<GeoJsonSource>(SRC_PAST)
            ?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    fun setActiveRoute(style: Style, routeId: Int?, points: List<RoutePointEntity>) {
        // The source is cleared when routeId is null and also when the route has fewer than two
        // points.
        val f = routeId?.let { lineFeature(points, it) }
        style.getSourceAs<GeoJsonSource>(SRC_ACTIVE)
            ?.setGeoJson(FeatureCollection.fromFeatures(if (f != null) listOf(f) else emptyList()))
    }

    /**
     * Flags use kind "route" and the route's id, so tapping a flag reports the same MapHit.Route
     * as tapping its line.
     */
    fun setFlags(style: Style, flags: List<FlagPoint>) {
        val features = flags.map { fp ->
            Feature.fromGeometry(Point.fromLngLat(fp.longitude, fp.latitude)).apply {
                addStringProperty("kind", "route"); addNumberProperty("routeId", fp.routeId)
                addStringProperty("icon", if (fp.isStart) IMG_FLAG_START else IMG_FLAG_END)
            }
        }
        style.getSourceAs<GeoJsonSource>(SRC_FLAGS)
            ?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /** Kullanıcı ekleme (not) noktalarını çiz: emoji iğnesi + id özelliği. */
    fun setNotes(style: Style, context: Context, markers: List<MarkerEntity>, pinColor: Int) {
        // The image key combines the hash of the icon text with the pin color, so every pair of
        // icon and color gets its own bitmap. A bitmap is drawn only the first time its key is
        // seen.
        val features = markers.map { m ->
            val img = "doga-note-${m.iconType.hashCode()}-$pinColor"
            if (style.getImage(img) == null) style.addImage(img, notePinBitmap(context, m.iconType, pinColor))
            Feature.fromGeometry(Point.fromLngLat(m.longitude, m.latitude)).apply {
                // The "id" property is the marker id that hitTest returns as MapHit.Note.
                addStringProperty("kind", "note"); addNumberProperty("id", m.id)
                addStringProperty("icon", img)
            }
        }
        style.getSourceAs<GeoJsonSource>(SRC_NOTES)?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /**
     * Fewer than two points yields an empty collection, so an empty list clears that leg.
     */
    private fun toNavigationCollection(line: List<LatLng>): FeatureCollection =
        if (line.size < 2) emptyCollection() else FeatureCollection.fromFeatures(
            listOf(Feature.fromGeometry(LineString.fromLngLats(line.map { Point.fromLngLat(it.longitude, it.latitude) }))),
        )

    /**
     * The two legs are set on their own; passing an empty list for one clears it and leaves the
     * other drawn.
     */
    fun setNavigation(style: Style, carLine: List<LatLng>, walkLine: List<LatLng>) {
        style.getSourceAs<GeoJsonSource>(SRC_NAV_CAR)?.setGeoJson(toNavigationCollection(carLine))
        style.getSourceAs<GeoJsonSource>(SRC_NAV_WALK)?.setGeoJson(toNavigationCollection(walkLine))
    }

    // ---- Dokunma testi ----

    fun hitTest(map: MapLibreMap, context: Context, latLng: LatLng): MapHit? {
        // Returns null while there is no style or it is still loading, because
        // queryRenderedFeatures needs rendered layers.
        val style = map.style ?: return null
        if (!style.isFullyLoaded) return null
        // The tap is turned into screen pixels because the rendered-feature queries take screen
        // rectangles.
        val screen = map.projection.toScreenLocation(latLng)
        // At density 2 the pad is 44 px, giving an 88×88 px box around the tap. The pin box runs
        // from 44 px above to 96 px below it.
        val pad = dp(context, 22f)
        val box = RectF(screen.x - pad, screen.y - pad, screen.x + pad, screen.y + pad)
        // İğneler yukarı uzandığı için iğne bölgesini ayrı (daha aşağı uzanan) kutuyla sorgula.
        val pinBox = RectF(screen.x - pad, screen.y - pad, screen.x + pad, screen.y + dp(context, 48f))

        // Notlar EN ÖNCE (kullanıcının ekledikleri — en belirgin dokunma hedefi).
        map.queryRenderedFeatures(pinBox, L_NOTES).firstNotNullOfOrNull { it.numberProperty("id") }?.let {
            // Checked first, so a note pin on top of a route line wins the tap.
            return MapHit.Note(it)
        }
        // Sonra bayraklar (başlangıç/bitiş)
        map.queryRenderedFeatures(pinBox, L_FLAGS).firstNotNullOfOrNull { it.numberProperty("routeId") }?.let {
            // A flag hit is reported as the route it belongs to.
            return MapHit.Route(it)
        }
        // Çizgi (aktif/geçmiş/planlanan)
        map.queryRenderedFeatures(box, L_ACTIVE_LINE, L_PAST_LINE, L_PLANNED)
            .firstNotNullOfOrNull { it.numberProperty("routeId") }?.let { return MapHit.Route(it) }
        // Reached when none of the queried layers has a feature with a readable number property
        // inside the boxes.
        return null
    }

    /**
     * Features without the key, or whose property can't be read as a number, give null.
     * firstNotNullOfOrNull then moves on to the next feature.
     */
    private fun Feature.numberProperty(key: String): Int? =
        try { getNumberProperty(key)?.toInt() } catch (_: Exception) { null }

    // ---- Bitmap çizimleri ----

    private fun arrowBitmap(context: Context): Bitmap {
        // 14 dp is 28 px at density 2. At density 0.75 the 10.5 px becomes 10 and is raised to the
        // 12 px floor.
        val s = dp(context, 14f).toInt().coerceAtLeast(12)
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val path = Path().apply {
            // A chevron pointing to +x. With line placement that direction follows the line, so
            // the arrow shows travel direction.
            moveTo(s * 0.2f, s * 0.15f); lineTo(s * 0.85f, s * 0.5f)
            lineTo(s * 0.2f, s * 0.85f); lineTo(s * 0.38f, s * 0.5f); close()
        }
        // White fill first and then a thin translucent dark stroke, so the arrow stays visible on
        // both light and dark lines.
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL })
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#55000000"); style = Paint.Style.STROKE; strokeWidth = s * 0.08f
        })
        return bmp
    }

    /**
     * Rota başlangıcı (yeşil bayrak) / bitişi (damalı bayrak) — boyalı pim değil,
     * bayrak + dikey sırık. [isStart] ile yeşil bayrak, yoksa damalı bayrak.
     */
    private fun flagBitmap(context: Context, isStart: Boolean): Bitmap {
        // At density 2 the bitmap is 68×80 px. The layer's bottom anchor puts the bitmap's bottom
        // edge, where the pole ends, on the point.
        val w = dp(context, 34f).toInt()
        val h = dp(context, 40f).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The pole is centered horizontally; at density 2 poleX is 34 and poleW is 6 px.
        val poleX = w * 0.5f
        val poleW = dp(context, 3f)
        // Zemin gölgesi
        c.drawOval(RectF(poleX - dp(context, 6f), h - dp(context, 4f), poleX + dp(context, 6f), h.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#40000000") })
        // Sırık (dikey, koyu gri)
        c.drawRoundRect(RectF(poleX - poleW / 2, dp(context, 2f), poleX + poleW / 2, h - dp(context, 2f)),
            poleW, poleW, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#37474F") })
        // Bayrak alanı
        val flagLeft = poleX + poleW / 2
        // At density 2 the cloth starts at x 37, y 6 and is 29 px wide and 38.4 px tall.
        val flagTop = dp(context, 3f)
        val flagW = w - flagLeft - dp(context, 1f)
        val flagH = h * 0.48f
        val flag = Path().apply {
            // The outline runs from the pole's top to the far edge, in to 86% of the width at
            // mid-height, back out, and down to the pole's bottom. This gives a notched cloth
            // shape.
            moveTo(flagLeft, flagTop); lineTo(flagLeft + flagW, flagTop + flagH * 0.12f)
            lineTo(flagLeft + flagW * 0.86f, flagTop + flagH * 0.5f)
            lineTo(flagLeft + flagW, flagTop + flagH * 0.88f); lineTo(flagLeft, flagTop + flagH); close()
        }
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dp(context, 2f)
        }
        // The start flag is one solid fill; the end flag gets a checkerboard clipped to the same
        // outline.
        if (isStart) {
            c.drawPath(flag, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2E7D32") })
        } else {
            // The clip keeps squares that spill past the notched outline from showing, and
            // save/restore removes it again before the border is drawn.
            c.save(); c.clipPath(flag) // damalı
            val white = Paint().apply { color = Color.WHITE }
            val black = Paint().apply { color = Color.parseColor("#212121") }
            c.drawRect(flagLeft, flagTop, flagLeft + flagW, flagTop + flagH, white)
            // There are four rows, since sq is a quarter of the height. At density 2 sq is 9.6 px
            // and four columns fit across 29 px, with the last clipped.
            val sq = flagH / 4f
            var r = 0
            var y = flagTop
            while (y < flagTop + flagH) {
                var col = 0; var x = flagLeft
                while (x < flagLeft + flagW) {
                    // (r + col) even draws black, so the top-left square is black and the colors
                    // alternate in both directions over the white base.
                    if ((r + col) % 2 == 0) c.drawRect(x, y, x + sq, y + sq, black)
                    x += sq; col++
                }
                y += sq; r++
            }
            c.restore()
        }
        // The white border is drawn last and over either fill, outside the clip.
        c.drawPath(flag, border)
        return bmp
    }

    /** Adres araması sonucu için kırmızı damla iğne. */
    private fun searchPinBitmap(context: Context): Bitmap {
        // At density 2 the bitmap is 80×104 px, cx is 40, r is 36 and cy is 40, so the head
        // touches the top inset and the tail tip lands 6 px above the bottom.
        val w = dp(context, 40f).toInt()
        val h = dp(context, 52f).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = w / 2f
        val r = w / 2f - dp(context, 2f)
        val cy = r + dp(context, 2f)
        c.drawOval(RectF(cx - dp(context, 7f), h - dp(context, 5f), cx + dp(context, 7f), h.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#40000000") })
        val pin = Path().apply {
            addCircle(cx, cy, r, Path.Direction.CW)
            // The triangle starts inside the circle, at 0.7 r below its center, and meets it to
            // form the drop tail that points at the anchored bottom.
            moveTo(cx - r * 0.6f, cy + r * 0.7f); lineTo(cx, h - dp(context, 3f)); lineTo(cx + r * 0.6f, cy + r * 0.7f); close()
        }
        // Fill and then a white stroke of the same path, so the outline also traces the tail.
        c.drawPath(pin, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#D32F2F") })
        c.drawPath(pin, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dp(context, 2f) })
        // Merkez hedef (crosshair) — "tam olarak buraya" hissi
        c.drawCircle(cx, cy, r * 0.55f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dp(context, 2.5f) })
        c.drawCircle(cx, cy, r * 0.18f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        return bmp
    }

    /** Kullanıcı ekleme noktası için renkli damla iğne + emoji. */
    private fun notePinBitmap(context: Context, emoji: String, color: Int): Bitmap {
        // Same drop construction as searchPinBitmap, but 50 dp tall and with a slightly narrower
        // tail starting lower, at 0.75 r.
        val w = dp(context, 40f).toInt()
        val h = dp(context, 50f).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = w / 2f
        val r = w / 2f - dp(context, 2f)
        val cy = r + dp(context, 2f)
        // Gölge
        c.drawOval(RectF(cx - dp(context, 6f), h - dp(context, 4f), cx + dp(context, 6f), h.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.parseColor("#40000000") })
        // Damla iğne
        val pin = Path().apply {
            addCircle(cx, cy, r, Path.Direction.CW)
            moveTo(cx - r * 0.55f, cy + r * 0.75f); lineTo(cx, h - dp(context, 2f)); lineTo(cx + r * 0.55f, cy + r * 0.75f); close()
        }
        // The fill uses the caller's pin color. setNotes includes that color in the image key, so
        // a different color gives a new bitmap.
        c.drawPath(pin, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL })
        c.drawPath(pin, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dp(context, 2f) })
        // Ortada beyaz disk + emoji
        c.drawCircle(cx, cy, r * 0.74f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
        // Text size follows the head radius, so the emoji scales with density together with the
        // disc behind it.
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = r * 0.95f; textAlign = Paint.Align.CENTER }
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down.
        // This centers the glyph on cy. For example, ascent −30 and descent 8 put the baseline 11
        // px below cy.
        val baseline = cy - (tp.descent() + tp.ascent()) / 2f
        // A marker with an empty icon type gets a fallback glyph and is not drawn blank.
        c.drawText(emoji.ifEmpty { "📍" }, cx, baseline, tp)
        return bmp
    }

    /**
     * Converts dp to pixels with the display density; all bitmap sizes and the hit-test pad go
     * through it.
     */
    private fun dp(context: Context, v: Float): Float = v * context.resources.displayMetrics.density
}
