package com.lormevik.dogagunlugu.utils

/** Bir günü gösteren hava tahmini. */
class DayForecast(
    val date: Long,
    val code: Int?,
    val tMax: Double?,
    val tMin: Double?,
    val precipSum: Double?,  // toplam yağış
    val precipProbMax: Int?, // en yüksek yağış olasılığı
    val windMax: Double?,
    val gustMax: Double?,
    val sunrise: Long?,      // gündoğumu
    val sunset: Long?        // günbatımı
)
