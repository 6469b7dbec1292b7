/*
 * Defines three location-recording presets, each pairing a display title and description with an
 * interval, a minimum distance and a maximum accuracy threshold.
 */
package com.lormevik.dogagunlugu.data

enum class RecordingMode(
    val title: String,
    val description: String,
    val intervalMs: Long,
    val minDistance: Float,
    val maxAccuracy: Float
) {
    /**
     * Each description repeats its interval and distance numbers, so changing a value means
     * changing its text too.
     */
    PRECISE(
        title = "Yüksek hassasiyet",
        description = "2 sn / 3 m — patika takibi için, pil tüketimi yüksek",
        intervalMs = 2_000L,
        minDistance = 3f,
        maxAccuracy = 25f
    ),
    BALANCED(
        title = "Dengeli",
        description = "4 sn / 5 m — önerilen ayar",
        intervalMs = 4_000L,
        minDistance = 5f,
        maxAccuracy = 30f
    ),
    SAVER(
        title = "Pil tasarrufu",
        description = "10 sn / 10 m — uzun yürüyüşler için",
        intervalMs = 10_000L,
        minDistance = 10f,
        maxAccuracy = 40f
    )
}
