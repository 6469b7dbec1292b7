/*
 * Immutable totals for a route: distance, climb, descent, altitude range and duration.
 */
package com.lormevik.dogagunlugu.utils

data class RouteStats(
    val distance: Float,
    val gain: Float,
    val loss: Float,
    val minAltitude: Double?,
    val maxAltitude: Double?,
    val durationMs: Long
)
