package com.lormevik.dogagunlugu.utils

import com.lormevik.dogagunlugu.data.MapDao
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.data.SettingsRepository

object WeatherSync {

    // Back-fill only looks at notes and routes newer than this (300 days).
    private const val MAX_AGE_MS = 300 * 24 * 3600_000L

    // Stamps the weather at the moment (and place) of a single note — a note
    // hours old is stamped with the weather THEN, not now. Returns true if
    // it wrote anything.
    suspend fun fillNote(dao: MapDao, noteId: Int): Boolean {
        if (!SettingsRepository.weatherAuto.value) return false
        val m = dao.getMarker(noteId) ?: return false
        if (!m.hasLocation || m.weatherJson != null || m.authorId != null) return false
        // Fresh enough for a live reading? Use it. Otherwise ask what the
        // weather WAS at that place at that hour.
        val fresh = System.currentTimeMillis() - m.timestamp < 30 * 60_000L
        val w = WeatherStore.snapshotAt(dao, m.latitude, m.longitude, m.timestamp)
            ?: (if (fresh) Weather.current(m.latitude, m.longitude)
               else Weather.at(m.latitude, m.longitude, m.timestamp))
            ?: return false
        dao.updateMarkerWeather(noteId, Weather.encode(w))
        return true
    }

    /**
     * Stamps a route with weather: one entry per hour of effort, each at the
     * GPS point nearest that hour — existing live samples are kept.
     */
    suspend fun fillRoute(dao: MapDao, routeId: Int, replaceLive: Boolean): Boolean {
        if (!SettingsRepository.weatherAuto.value) return false
        val r = dao.getRoute(routeId) ?: return false
        if (r.kind != 0 || r.authorId != null) return false
        if (r.weatherJson != null && !replaceLive) return false
        val pts = dao.getPointsForRoute(routeId)
        if (pts.isEmpty()) return false

        // Prefer the shared store; only if it can't cover the route fall back
        // to a per-route lookup.
        val trail = fromStore(dao, pts) ?: Weather.alongRoute(pts) ?: return false

        val existing = Weather.decodeList(r.weatherJson)
        val live = existing.filter { it.source == "live" }
        // Drop hourly entries that have a live sample within 40 min of them.
        val kept = trail.filter { hourly -> live.none { s -> Math.abs(s.time - hourly.time) < 40 * 60_000L } }
        val merged = (live + kept).sortedBy { it.time }

        dao.updateRouteWeather(routeId, Weather.encodeList(merged))
        return true
    }

    // One hourly timeline of an effort, from the shared store alone (at most
    // 48 hours). Returns null if ANY hour is missing from the store.
    private suspend fun fromStore(dao: MapDao, pts: List<RoutePointEntity>): List<WeatherSnapshot>? {
        if (pts.isEmpty()) return null
        val t0 = pts.first().timestamp
        val t1 = pts.last().timestamp
        val out = mutableListOf<WeatherSnapshot>()
        // Start at the top of the hour containing the first point, e.g. t0 = 10:20 gives t =
        // 10:00; coerceIn then picks the point at 10:20 and the entry is stamped 10:20, later ones
        // 11:00, 12:00.
        var t = t0 - t0 % 3_600_000L
        // The +1 keeps an hour boundary that falls exactly on the last point; the 48 cap bounds
        // store lookups for very long efforts.
        while (t <= t1 + 1 && out.size < 48) {
            val at = t.coerceIn(t0, t1)
            val p = pts.minByOrNull { kotlin.math.abs(it.timestamp - at) } ?: return null
            val hit = WeatherStore.snapshotAt(dao, p.latitude, p.longitude, t, 6 * 3_600_000L) ?: return null
            out += hit.copy(time = maxOf(t, t0), lat = p.latitude, lng = p.longitude)
            t += 3_600_000L
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /** Catch up past gaps, and STOP at the first network miss. */
    suspend fun backfill(dao: MapDao) {
        if (!SettingsRepository.weatherAuto.value) return
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        try {
            for (m in dao.notesNeedingWeather(cutoff)) {
                if (!fillNote(dao, m.id)) {
                    // Distinguish "nothing to read" from "network is down": probe once more.
                    if (Weather.current(m.latitude, m.longitude) == null) return
                }
            }
            for (r in dao.routesNeedingWeather(cutoff)) {
                // The result is ignored, so one route that can't be filled doesn't stop the rest.
                fillRoute(dao, r.id, replaceLive = false)
            }
        } catch (e: Exception) {
            // Best-effort enrichment; never disrupt the caller.
        }
    }
}
