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
        // Every point gets the same timestamp, matching the route's startTime and endTime.
        val routePoints = points.map { (lat, lng, alt) -> RoutePointEntity(routeId = 0, latitude = lat, longitude = lng, altitude = alt, timestamp = now) }
        val stats = Geo.computeStats(routePoints)
        dao.insertPlannedRoute(
            RouteEntity(name = name.trim().ifEmpty { "Planlanan rota" }, startTime = now, endTime = now, kind = ROUTE_KIND_PLANNED,
                totalDistanceMeters = stats.distance, elevationGain = stats.gain, elevationLoss = stats.loss), routePoints
        ).toInt()
    } catch (e: Exception) { null }
}
