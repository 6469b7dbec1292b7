package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.data.ROUTE_KIND_PLANNED
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.utils.Geo

/** En az iki nokta gerekir; kaydedilen rotanın id'sini, hata olursa null döner. */
suspend fun MapViewModel.savePlannedRoute(points: List<Triple<Double, Double, Double>>, name: String): Int? {
    // Fewer than two points gives null, the same result as a failed insert.
    if (points.size < 2) return null
    return try {
        val now = System.currentTimeMillis()
        // Every point gets the same timestamp, matching the route's date and endDate.
        val pe = points.map { (la, lo, al) -> RoutePointEntity(routeId = 0, latitude = la, longitude = lo, altitude = al, timestamp = now) }
        val s = Geo.computeStats(pe)
        val res = dao.insertPlannedRoute(
            RouteEntity(name = name.trim().ifEmpty { "Planlanan rota" }, startTime = now, endTime = now, kind = ROUTE_KIND_PLANNED,
                totalDistanceMeters = s.distance, elevationGain = s.gain, elevationLoss = s.loss), pe
        )
        res.toInt()
    } catch (e: Exception) { null }
}
