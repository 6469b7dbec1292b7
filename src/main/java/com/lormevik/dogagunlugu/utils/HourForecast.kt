package com.lormevik.dogagunlugu.utils

/** Bir saati gösteren hava tahmini. */
class HourForecast(
    val time: Long,
    val temp: Double?,
    val code: Int?,
    val precipProb: Int?,   // yağış olasılığı (%)
    val precip: Double?,    // yağış (mm)
    val windKmh: Double?,   // km/saat
    val gustKmh: Double?,   // km/saat
    val windDir: Int?,
    val isDay: Boolean
)
