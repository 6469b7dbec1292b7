/*
 * Formats a latitude/longitude pair as text in two ways: degrees-minutes-seconds with hemisphere
 * letters, and UTM on the WGS84 ellipsoid using transverse Mercator series. dms builds each half
 * with part; utm finds the zone and band, then works out easting and northing. Nothing is kept
 * between calls.
 */
package com.lormevik.dogagunlugu.utils

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** Koordinat gösterimleri: DMS (derece-dakika-saniye) ve UTM. */
object CoordFormat {

    fun dms(lat: Double, lng: Double): String =
        "${part(lat, "K", "G")} ${part(lng, "D", "B")}"

    private fun part(v: Double, pos: String, neg: String): String {
        // The sign is dropped here and shown only as the hemisphere letter. Example: 41.5 gives
        // 41°30'00.0"K.
        // Rounded to tenths of a second first, so 59.95" carries into the minute and degree.
        val a = Math.round(abs(v) * 36000.0)
        // a counts tenths of a second: 36000 per degree, 600 per minute.
        val d = (a / 36000).toInt()
        val m = (a / 600 % 60).toInt()
        val s = a % 600 / 10.0
        // Zero takes the positive letter.
        val hem = if (v >= 0) pos else neg
        return String.format(Locale.US, "%d°%02d'%04.1f\"%s", d, m, s, hem)
    }

    /** UTM (WGS84) — "36N 528123 4182456" biçiminde. Kutup bölgelerinde "—". */
    fun utm(lat: Double, lng: Double): String {
        if (lat < -80.0 || lat > 84.0) return "—"
        // Six-degree zones counted from 180°W; for example, lng 33 gives floor(213/6)+1 = 36.
        val zone = (floor((lng + 180.0) / 6.0) + 1).toInt()
        // Eight-degree bands from 80°S; the clamp puts 80–84°N into X.
        val band = "CDEFGHJKLMNPQRSTUVWX"[((lat + 80) / 8).toInt().coerceIn(0, 19)]
        val a = 6378137.0
        val f = 1 / 298.257223563
        val k0 = 0.9996
        val e2 = f * (2 - f)
        val ep2 = e2 / (1 - e2)
        // Central meridian of the zone; zone 36 gives 33°.
        val lon0 = rad(-180.0 + 6.0 * (zone - 1) + 3.0)
        val phi = rad(lat)
        val n = a / sqrt(1 - e2 * sin(phi) * sin(phi))
        val t = tan(phi) * tan(phi)
        val c = ep2 * cos(phi) * cos(phi)
        val aa = cos(phi) * (rad(lng) - lon0)
        // Meridian arc length from the equator to phi.
        val mm = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi
                - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * sin(2 * phi)
                + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * sin(4 * phi)
                - (35 * e2 * e2 * e2 / 3072) * sin(6 * phi))
        // The 500000 m false easting puts the central meridian at 500 km.
        val easting = k0 * n * (aa + (1 - t + c) * aa * aa * aa / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * aa * aa * aa * aa * aa / 120) + 500000.0
        var northing = k0 * (mm + n * tan(phi) * (aa * aa / 2 + (5 - t + 9 * c + 4 * c * c) * aa * aa * aa * aa / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * aa * aa * aa * aa * aa * aa / 720))
        // South of the equator, a 10000000 m false northing keeps values positive.
        if (lat < 0) northing += 10_000_000.0
        return String.format(Locale.US, "%d%c %.0f %.0f", zone, band, easting, northing)
    }

    private fun rad(d: Double): Double = Math.PI * d / 180.0
}
