/*
 * Geometry helpers for polygons and tracks given as (latitude, longitude) pairs in degrees. Area,
 * edge distance and simplification first project points onto a local flat plane in metres via
 * toXY, scaled by the cosine of a reference latitude. Perimeter instead sums Geo.distance between
 * consecutive points, and the point-in-polygon test works directly on degrees. Results are
 * approximate and fit areas small enough for a flat projection.
 */
package com.lormevik.dogagunlugu.utils

import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot

/**
 * ÇOKGEN / ALAN / YAKINLIK YARDIMCILARI (saf Kotlin).
 */
object AreaMath {

    /**
     * Earth radius in metres used by toXY; one degree of latitude maps to about 111,195 m.
     */
    private const val R = 6_371_008.8

    /** (lat,lng) noktası çokgenin içinde mi. */
    fun contains(
        poly: List<Pair<Double, Double>>, lat: Double, lng: Double
    ): Boolean {
        // Ray casting: each edge that straddles the point's latitude and crosses east of it
        // toggles inside; j trails i so the last vertex pairs with the first. An empty list
        // returns false.
        var inside = false
        var j = poly.size - 1
        for (i in poly.indices) {
            val (yi, xi) = poly[i]
            val (yj, xj) = poly[j]
            // The straddle test only passes when exactly one endpoint is above lat, so yj - yi is
            // never zero when the division runs.
            if (((yi > lat) != (yj > lat)) &&
                (lng < (xj - xi) * (lat - yi) / (yj - yi) + xi)
            ) inside = !inside
            j = i
        }
        return inside
    }

    // Local metre eşlemesi (lat0 referans enlemine göre)
    private fun toXY(lat0: Double, lat: Double, lng: Double): Pair<Double, Double> {
        // Example: with lat0 = 60°, k = 0.5, so one degree of longitude is about 55,598 m.
        val k = cos(lat0 * Math.PI / 180.0)
        val x = lng * Math.PI / 180.0 * R * k
        val y = Math.PI * lat / 180.0 * R
        return x to y
    }

    /**
     * Bir noktanın en yakın kenar mesafesi (m) — çokgene uzaklık.
     * Yaklaşık planar hesap (alan büyük değilken yeterli doğruluk).
     */
    fun distanceToEdge(poly: List<Pair<Double, Double>>, lat: Double, lng: Double): Double {
        // The point's own latitude is the reference, keeping the projection most accurate around
        // it. Edges wrap from the last vertex to the first; an empty polygon returns
        // Double.MAX_VALUE.
        val (px, py) = toXY(lat, lat, lng)
        var best = Double.MAX_VALUE
        for (k in poly.indices) {
            val (h1lat, h1lng) = poly[k]
            val (h2lat, h2lng) = poly[(k + 1) % poly.size]
            val (ax, ay) = toXY(lat, h1lat, h1lng)
            val (bx, by) = toXY(lat, h2lat, h2lng)
            val dx = bx - ax
            val dy = by - ay
            val len2 = dx * dx + dy * dy
            // t is the point's projection onto the edge clamped to [0, 1], so the nearest spot
            // becomes an endpoint when the foot falls outside; zero-length edges use the start
            // vertex.
            val t = if (len2 == 0.0) 0.0
                    else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
            val nx = ax + t * dx
            val ny = ay + t * dy
            val d = hypot(px - nx, py - ny)
            if (d < best) best = d
        }
        return best
    }

    /** Düzlemsel yaklaşık alan (m²). */
    fun area(poly: List<Pair<Double, Double>>): Double {
        if (poly.size < 3) return 0.0
        // Düz projeksiyon (lat0 merkezli planar yaklaşık)
        val lat0 = poly.sumOf { it.first } / poly.size
        val pts = poly.map { (lat, lng) -> toXY(lat0, lat, lng) }
        // Shoelace formülü
        var s = 0.0
        for (i in pts.indices) {
            val (x1, y1) = pts[i]
            val (x2, y2) = pts[(i + 1) % pts.size]
            s += x1 * y2 - x2 * y1
        }
        // The sign of the sum depends on vertex order, so abs gives clockwise and
        // counter-clockwise rings the same area.
        return kotlin.math.abs(s) / 2.0
    }

    /** Toplam çevre uzunluğu (m) — varsayılan olarak çokgen kapalı sayılır. */
    fun perimeter(poly: List<Pair<Double, Double>>, closed: Boolean = true): Double {
        if (poly.size < 2) return 0.0
        var d = 0.0
        // Open paths skip the closing edge from the last point back to the first.
        val n = if (closed) poly.size else poly.size - 1
        for (i in 0 until n) {
            val (latA, lngA) = poly[i]
            val (latB, lngB) = poly[(i + 1) % poly.size]
            d += Geo.distance(latA, lngA, latB, lngB)
        }
        return d
    }

    /** Alanı büyüklüğüne göre m², ha veya km² ile birlikte dönüm cinsinden göster. */
    fun formatArea(m2: Double): String {
        // Dönüm is computed as m2 / 1000. Example: 25,000 m² falls in the second branch and prints
        // "2,50 ha (25,0 dönüm)", with the Turkish locale's decimal comma.
        return when {
            m2 < 10_000 -> String.format(
                Locale("tr", "TR"), "%.0f m² (%.2f dönüm)", m2, m2 / 1000.0
            )
            m2 < 1_000_000 -> String.format(
                Locale("tr", "TR"), "%.2f ha (%.1f dönüm)", m2 / 10_000.0, m2 / 1000.0
            )
            else -> String.format(
                Locale("tr", "TR"), "%.2f km² (%.0f dönüm)", m2 / 1_000_000.0, m2 / 1000.0
            )
        }
    }

    /**
     * Başlangıç/bitiş korunarak sadeleştirilmiş (Ramer–Douglas–Peucker).
     * Mesafe toleransı metre.
     */
    fun simplify(
        points: List<Pair<Double, Double>>, toleranceM: Double
    ): List<Pair<Double, Double>> {
        if (points.size < 3) return points
        // local metreye düşür
        val lat0 = points.sumOf { it.first } / points.size
        val xy = points.map { (lat, lng) -> toXY(lat0, lat, lng) }
        // Endpoints are always kept; the recursion only marks interior points to keep.
        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.size - 1] = true
        simplifyRec(xy, toleranceM, keep, 0, points.size - 1)
        return points.filterIndexed { i, _ -> keep[i] }
    }

    private fun simplifyRec(
        xy: List<Pair<Double, Double>>, toleranceM: Double, keep: BooleanArray, s: Int, e: Int
    ) {
        if (e <= s + 1) return
        val (ax, ay) = xy[s]
        val (bx, by) = xy[e]
        var maxD = -1.0
        var idx = -1
        for (i in s + 1 until e) {
            val (px, py) = xy[i]
            // nokta-doğru parçası mesafesi
            val dx = bx - ax
            val dy = by - ay
            val len2 = dx * dx + dy * dy
            val t = if (len2 == 0.0) 0.0
                    else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
            val nx = ax + t * dx
            val ny = ay + t * dy
            val d = hypot(px - nx, py - ny)
            if (d > maxD) { maxD = d; idx = i }
        }
        // Only a farthest point beyond the tolerance is kept and used to split the range. Both
        // halves share it as an endpoint. Otherwise every interior point between s and e is
        // dropped.
        if (maxD > toleranceM && idx > 0) {
            keep[idx] = true
            simplifyRec(xy, toleranceM, keep, s, idx)
            simplifyRec(xy, toleranceM, keep, idx, e)
        }
    }
}
