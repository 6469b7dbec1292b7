/*
 * Holds a route: its time span, distance, gain and loss, its ordered points, optional origin and
 * weather data, and an integer kind.
 */
package com.lormevik.dogagunlugu.data

class PRoute(
    val uuid: String, val name: String, val startTime: Long, val endTime: Long,
    val distance: Float, val gain: Float, val loss: Float, val points: List<PPoint>,
    val authorId: String? = null, val authorName: String? = null, val importedAt: Long? = null,
    /** Weather snapshot Json; null = hava bilinmiyor. */
    val weatherJson: String? = null,
    val kind: Int = 0,
)
