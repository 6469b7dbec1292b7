package com.lormevik.dogagunlugu.utils

import com.lormevik.dogagunlugu.data.RoutePointEntity

/**
 * Geri dönüş zamanı tavsiyesi: mevcut konumdan rota üzerinden geri dönmek için
 * ne kadar süre gerektiğini, hareketli hızla ve %10 emniyet payıyla hesaplar;
 * dönüşün gün batımına göre ne zaman biteceğini gösterir.
 * Salt hesaplama — konum/yol/günbatımı değerlerinden Advice üretir.
 */
object ReturnAdvisor {

    class Advice(
        val remainingMeters: Float,
        val returnMs: Long,
        val sunsetAt: Long?,
        val marginMs: Long? // dönüş gün batımından ne kadar önce (pozitif) veya sonra (negatif) biter
    ) {
        /**
         * This is also true when the return ends after dark (negative margin).
         */
        val urgent: Boolean get() = marginMs != null && marginMs < 30 * 60 * 1000L // <30 dk pay

        fun text(): String {
            val sb = StringBuilder("↩ Dönüş ≈ ").append(Geo.formatDurationLong(returnMs))
                .append(" (").append(Geo.formatDistance(remainingMeters)).append(")")
            when {
                marginMs == null -> {}
                marginMs >= 0 -> sb.append(" • karanlıktan ").append(Geo.formatDurationLong(marginMs)).append(" önce")
                else -> sb.append(" • karanlık çöktükten ").append(Geo.formatDurationLong(-marginMs)).append(" sonra!")
            }
            return sb.toString()
        }
    }

    /**
     * points: rota; (lat,lng): mevcut konum; now: şimdiki zaman (ms). 5'ten az nokta ise null.
     */
    fun advise(points: List<RoutePointEntity>, lat: Double, lng: Double, now: Long = System.currentTimeMillis()): Advice? {
        if (points.size < 5) return null
        val guide = Backtrack.guide(points, lat, lng) ?: return null
        val stats = RouteAnalysis.analyze(points)
        // Hareketli ortalama hız km/h; yoksa güvenli bir temel alınır.
        val movingKmh = if (stats.movingSpeedKmh.isFinite() && stats.movingSpeedKmh > 0) stats.movingSpeedKmh else 4.0
        // The speed is clamped so an unusually fast or slow moving average cannot distort the
        // estimate.
        val speedKmh = movingKmh.coerceIn(2.5, 6.0)
        // For example, 3 km at 4 km/h is 0.75 h, or 2,700,000 ms. With the 10% margin that becomes
        // 2,970,000 ms, about 49.5 min.
        val returnMs = ((guide.remainingMeters / 1000.0) / speedKmh * 3_600_000L * 1.10).toLong()
        val sunset = SunCalc.sunTimes(now, lat, lng).sunset
        // A sunset more than 3 hours in the past is dropped, leaving the margin null. A more
        // recent one is kept and yields a negative margin.
        val safeSunset = if (sunset != null && sunset > now - 3 * 3_600_000L) sunset else null
        val margin = safeSunset?.let { it - (now + returnMs) }
        return Advice(guide.remainingMeters, returnMs, safeSunset, margin)
    }
}
