package com.lormevik.dogagunlugu.utils

import com.lormevik.dogagunlugu.data.RoutePointEntity

/**
 * Geri dönüş takibi: kayıtlı rota noktaları üzerinden ilk noktaya dönüş kılavuzu.
 *
 * Kılavuz, güzergâhı en yakın noktada keserek oradan geriye doğru başlar.
 */
object Backtrack {

    data class Guide(
        val remainingMeters: Float,
        val nextLat: Double,
        val nextLng: Double,
        /** Kalan yol: konum → en yakın nokta → ... → ilk nokta (harita polyline'ı). */
        val path: List<Pair<Double, Double>>,
        val offTrackMeters: Float,
    )

    fun guide(points: List<RoutePointEntity>, lat: Double, lng: Double): Guide? {
        /**
         * Fewer than two points give no segment to walk back along, so no guide is produced.
         */
        if (points.size < 2) return null
        var idx = 0
        var distToRoute = Float.MAX_VALUE
        points.forEachIndexed { i, p ->
            val d = Geo.distance(lat, lng, p.latitude, p.longitude)
            if (d < distToRoute) { distToRoute = d; idx = i }
        }
        // Kırpılmış kalan güzergâh: konum → idx → ... → 0 (başlangıç).
        val path = ArrayList<Pair<Double, Double>>()
        path.add(lat to lng)
        /**
         * The total starts with the gap from the current position to the nearest point, then adds
         * each segment from idx back to point 0.
         */
        var remaining = distToRoute
        for (i in idx downTo 0) {
            path.add(points[i].latitude to points[i].longitude)
            // The first pass only adds the nearest point itself, so segment lengths are counted
            // from the second pass on.
            if (i < idx) remaining += Geo.distance(
                points[i + 1].latitude, points[i + 1].longitude, points[i].latitude, points[i].longitude)
        }
        // Yönlendirme ofseti: en yakın noktadan ~25 m GERİYE
        val j = run {
            var remN = 0f
            var target = idx
            // Walks back from idx, summing segment lengths until at least 25 m. For segments of
            // 10, 10 and 10 m behind idx, target is idx-3 (30 ≥ 25). It stops at point 0 if the
            // route is shorter, and stays at 0 when idx is 0.
            for (i in idx downTo 1) {
                remN += Geo.distance(points[i].latitude, points[i].longitude,
                    points[i - 1].latitude, points[i - 1].longitude)
                target = i - 1
                if (remN >= 25f) break
            }
            target
        }
        // Güzergâha 30 m'den uzak kalmışsa geriye yöneltme — önce dönüşe odaklan.
        val next = if (distToRoute > 30f) points[idx] else points[j]
        return Guide(remaining, next.latitude, next.longitude, path, distToRoute)
    }
}
