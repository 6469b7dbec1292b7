package com.lormevik.dogagunlugu.utils

import android.location.Location
import com.lormevik.dogagunlugu.data.RoutePointEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** Mesafe, rakım, rota özeti ve gösterim biçimleri. */
object Geo {
    private val TR = Locale("tr", "TR")

    /** İki nokta arası mesafe (m), WGS84 elipsoidi üzerinde. */
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        val out = FloatArray(1)
        Location.distanceBetween(lat1, lng1, lat2, lng2, out)
        return out[0]
    }

    /** Konumun rakımı (m); ölçüm yoksa 0, ki kodun her yerinde "okuma yok" demektir. */
    fun altitudeOf(location: Location): Double = if (location.hasAltitude()) location.altitude else 0.0

    /**
     * Noktalardan mesafe, tırmanış/iniş, rakım sınırları ve süre. Tırmanış TrackingService gibi
     * sayılır: rakım başvurudan en az 4 m ayrılınca fark eklenir ve başvuru kayar.
     */
    fun computeStats(points: List<RoutePointEntity>): RouteStats {
        var dist = 0f
        var gain = 0f
        var loss = 0f
        var ref: Double? = null
        var minAlt: Double? = null
        var maxAlt: Double? = null
        points.forEachIndexed { i, p ->
            if (i > 0) dist += distance(points[i - 1].latitude, points[i - 1].longitude, p.latitude, p.longitude)
            if (p.altitude == 0.0) return@forEachIndexed
            minAlt = minOf(minAlt ?: p.altitude, p.altitude)
            maxAlt = maxOf(maxAlt ?: p.altitude, p.altitude)
            val r = ref
            if (r == null) {
                ref = p.altitude
            } else if (abs(p.altitude - r) >= 4.0) {
                if (p.altitude > r) gain += (p.altitude - r).toFloat() else loss += (r - p.altitude).toFloat()
                ref = p.altitude
            }
        }
        val duration = if (points.size < 2) 0L else points.last().timestamp - points.first().timestamp
        return RouteStats(dist, gain, loss, minAlt, maxAlt, duration)
    }

    /** 850 m, 1,25 km, 12,3 km. */
    fun formatDistance(m: Float): String =
        if (m >= 1000f) String.format(TR, if (m >= 10000f) "%.1f km" else "%.2f km", m / 1000f)
        else "${m.toInt()} m"

    /** Kayıt saati: 05:03 ya da 1:05:03. */
    fun formatDuration(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
    }

    /** Sözlü süre: 45 dk, 1 sa 30 dk. */
    fun formatDurationLong(ms: Long): String {
        val min = (ms / 60000).coerceAtLeast(0)
        return if (min >= 60) "${min / 60} sa ${min % 60} dk" else "$min dk"
    }

    fun formatDateShort(ms: Long): String = SimpleDateFormat("d MMM HH:mm", TR).format(Date(ms))

    fun formatLatLng(lat: Double, lng: Double): String = String.format(Locale.US, "%.5f, %.5f", lat, lng)
}
