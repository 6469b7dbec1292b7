/*
 * Turns an ordered list of recorded route points into one immutable summary: distance, loop
 * detection, moving and stopped time, speeds, climb, steepest grades, per-kilometre splits and a
 * thinned elevation profile. analyze first builds a running path-length array, and each later pass
 * (moving time, the 15-second speed window, the 100 m grade window, splits and profile) reads
 * segment lengths from that array. Total gain, loss and altitude range come from Geo.computeStats.
 * The companion's text helpers format values for display and return "-" for unusable input.
 */
package com.lormevik.dogagunlugu.utils

import com.lormevik.dogagunlugu.data.RoutePointEntity
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

class RouteAnalysis(
    val pointCount: Int,
    val startLat: Double?,
    val startLng: Double?,
    val endLat: Double?,
    val endLng: Double?,
    val startTime: Long?,
    val endTime: Long?,
    val distance: Float,
    val straightLine: Float,
    val isLoop: Boolean,
    val totalMs: Long,
    val movingMs: Long,
    val stoppedMs: Long,
    val avgSpeedKmh: Double,
    val movingSpeedKmh: Double,
    val maxSpeedKmh: Double,
    val gain: Float,
    val loss: Float,
    val minAlt: Double?,
    val maxAlt: Double?,
    val steepestUp: Double?,
    val steepestDown: Double?,
    val splits: List<KmSplit>,
    val profile: List<Pair<Float, Float>>
) {
    /**
     * Timing counts as present only when the last timestamp is after the first, because totalMs is
     * clamped to zero otherwise.
     */
    val hasTiming: Boolean get() = totalMs > 0L

    /**
     * Pace uses moving time only, and routes of 10 m or less show "-". For example, 5000 m with
     * 1,500,000 ms moving gives 300,000 ms per km, which is 5:00.
     */
    val paceText: String
        get() = if (distance > 10f && movingMs > 0)
            paceText(movingMs / (distance / 1000.0))
        else "-"

    companion object {
        fun paceText(msPerKm: Double): String {
            if (msPerKm.isNaN() || msPerKm.isInfinite() || msPerKm <= 0.0) return "-"
            // Truncates to whole seconds, so 299,999 ms per km shows as 4:59.
            val sec = (msPerKm / 1000).toLong()
            // Paces slower than three hours per km are shown as "-".
            if (sec > 3 * 3600) return "-"
            return String.format(Locale.US, "%d:%02d dk/km", sec / 60, sec % 60)
        }

        fun speedText(kmh: Double): String =
            if (kmh.isNaN() || kmh <= 0.0) "-"
            else String.format(Locale.US, "%.1f km/sa", kmh)

        /**
         * Only the magnitude is printed, after a percent sign, so both -12.4 and 12.4 become %12.
         */
        fun gradeText(g: Double?): String =
            if (g == null) "-" else String.format(Locale.US, "%%%.0f", Math.abs(g))

        fun analyze(points: List<RoutePointEntity>): RouteAnalysis {
            val n = points.size
            // An empty route yields a zeroed result with null coordinates, times and altitudes.
            if (n == 0) {
                return RouteAnalysis(
                    0, null, null, null, null, null, null,
                    0f, 0f, false,
                    0L, 0L, 0L, 0.0, 0.0, 0.0,
                    0f, 0f, null, null, null, null,
                    emptyList(), emptyList()
                )
            }
            val first = points.first()
            val last = points.last()

            // cum[i] is the path length from the first point to point i. cum[0] stays 0, so a
            // single point gives distance 0.
            val cum = FloatArray(n)
            for (i in 1 until n) {
                cum[i] = cum[i - 1] + Geo.distance(
                    points[i - 1].latitude, points[i - 1].longitude,
                    points[i].latitude, points[i].longitude
                )
            }
            val distance = cum[n - 1]
            val straight = Geo.distance(
                first.latitude, first.longitude, last.latitude, last.longitude
            )
            // A loop needs more than 300 m of path and an end within 150 m of the start, or within
            // 5% of the path when that is larger. A 5 km route qualifies if its ends are less than
            // 250 m apart.
            val isLoop = distance > 300f && straight < max(150f, 0.05f * distance)

            val totalMs = (last.timestamp - first.timestamp).coerceAtLeast(0L)
            var movingMs = 0L
            for (i in 1 until n) {
                val dt = points[i].timestamp - points[i - 1].timestamp
                // Intervals with non-increasing timestamps are skipped, which also prevents
                // division by zero.
                if (dt <= 0) continue
                val d = cum[i] - cum[i - 1]
                val v = d / (dt / 1000.0)
                // Hareketli sayılan aralık: 1.44 km/sa ve üstü, 216 km/sa altı
                if (v >= 0.4 && v < 60.0) movingMs += dt
            }
            // Stopped time is the part of the total span that was not moving, clamped so it cannot
            // be negative.
            val stoppedMs = (totalMs - movingMs).coerceAtLeast(0L)

            // En yüksek anlık hız: ~15 sn'lik kayan pencere
            var maxV = 0.0
            var j = 0
            for (i in 0 until n) {
                if (j < i) j = i
                // j only moves forward, so the scan stays linear. It stops at the first point at
                // least 15 s after point i, or at the last point.
                while (j < n - 1 && points[j].timestamp - points[i].timestamp < 15_000L) j++
                val dt = points[j].timestamp - points[i].timestamp
                // Windows shorter than 15 s near the route's end are ignored. The factor 3.6
                // converts m/s to km/h, and results above 200 km/h are discarded.
                if (dt >= 15_000L) {
                    val v = (cum[j] - cum[i]) / (dt / 1000.0) * 3.6
                    if (v in 0.0..200.0) maxV = max(maxV, v)
                }
            }

            val stats = Geo.computeStats(points)

            // En dik eğim: en az 100 m'lik kayan pencere
            var steepUp: Double? = null
            var steepDown: Double? = null
            var a = 0
            for (b in 0 until n) {
                // An altitude of exactly 0.0 is treated as missing, both at the window start and
                // at its end.
                if (points[b].altitude == 0.0) continue
                if (a < b) a = b
                // a moves forward to the first point at least 100 m further along. Windows that
                // cannot reach 100 m before the route ends are skipped.
                while (a < n - 1 && cum[a] - cum[b] < 100f) a++
                val d = cum[a] - cum[b]
                if (d < 100f || points[a].altitude == 0.0) continue
                // Grade is in percent, so a 12 m rise over 100 m gives 12. Values beyond ±100 are
                // dropped.
                val g = (points[a].altitude - points[b].altitude) / d * 100.0
                if (Math.abs(g) > 100) continue
                if (g > 0 && (steepUp == null || g > steepUp)) steepUp = g
                if (g < 0 && (steepDown == null || g < steepDown)) steepDown = g
            }

            // Km bölümleri: her 1000 m'de bir, son kısmı (≥50 m) da dahil
            val splits = ArrayList<KmSplit>()
            var segStart = 0
            var nextBound = 1000f
            var segGain = 0f
            var segLoss = 0f
            // alt0 is the altitude at which climb was last booked, and changes under 4 m are held
            // back. For example, 100, 102, 105 books 5 m of gain at 105.
            var alt0: Double? = points[0].altitude.takeIf { it != 0.0 }
            for (i in 1 until n) {
                val alt = points[i].altitude
                if (alt != 0.0) {
                    if (alt0 == null) alt0 = alt
                    else {
                        val dh = alt - alt0
                        if (abs(dh) >= 4.0) {
                            if (dh > 0) segGain += dh.toFloat() else segLoss += (-dh).toFloat()
                            alt0 = alt
                        }
                    }
                }
                // A split closes when the path passes the next kilometre mark or at the last
                // point. The closing point also starts the next split.
                if (cum[i] >= nextBound || i == n - 1) {
                    val d = cum[i] - cum[segStart]
                    // A trailing piece under 50 m is not added unless it would be the only split,
                    // so a 30 m route still gets one split.
                    if (d >= 50f || splits.isEmpty()) {
                        splits.add(
                            KmSplit(
                                splits.size + 1, d,
                                points[i].timestamp - points[segStart].timestamp,
                                segGain, segLoss
                            )
                        )
                    }
                    segStart = i
                    segGain = 0f
                    segLoss = 0f
                    // Skips every boundary already passed, so a jump from 900 m to 3100 m closes
                    // one split and sets the next bound to 4000.
                    while (nextBound <= cum[i]) nextBound += 1000f
                }
            }

            // Profil için seyreltilmiş örnekleme (adım: n / 300)
            val step = max(1, n / 300)
            // With 1000 points the step is 3, which samples indices 0 through 999 (334 samples).
            // Points with missing altitude are left out.
            val profile = ArrayList<Pair<Float, Float>>()
            var i = 0
            while (i < n) {
                if (points[i].altitude != 0.0)
                    profile.add(cum[i] to points[i].altitude.toFloat())
                i += step
            }
            // Appends the final point if sampling missed it, so the profile spans the full
            // distance.
            if (last.altitude != 0.0 &&
                (profile.isEmpty() || profile.last().first != cum[n - 1])
            ) {
                profile.add(cum[n - 1] to last.altitude.toFloat())
            }

            // Average speed includes stops, so 10 km over 2 h gives 5.0 km/h.
            val avg = if (totalMs > 0) distance / (totalMs / 1000.0) * 3.6 else 0.0
            val moving = if (movingMs > 0) distance / (movingMs / 1000.0) * 3.6 else 0.0

            // Max speed is at least the moving average, so routes without a full 15 s window still
            // get a value, and it is capped at 200 km/h.
            return RouteAnalysis(
                pointCount = n,
                startLat = first.latitude, startLng = first.longitude,
                endLat = last.latitude, endLng = last.longitude,
                startTime = first.timestamp, endTime = last.timestamp,
                distance = distance, straightLine = straight, isLoop = isLoop,
                totalMs = totalMs, movingMs = movingMs, stoppedMs = stoppedMs,
                avgSpeedKmh = avg, movingSpeedKmh = moving,
                maxSpeedKmh = max(maxV, if (moving.isFinite()) moving else 0.0).coerceAtMost(200.0),
                gain = stats.gain, loss = stats.loss,
                minAlt = stats.minAltitude, maxAlt = stats.maxAltitude,
                steepestUp = steepUp, steepestDown = steepDown,
                splits = splits, profile = profile
            )
        }
    }
}
