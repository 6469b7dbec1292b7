/*
 * Summarises one day's hourly weather rows into a temperature range, summed precipitation, peak
 * rain chance and gust, humidity range and the highest weather code.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.WeatherHourEntity

/** Günlük özet toplayıcısı. */
internal class DayAgg(val start: Long, val rows: List<WeatherHourEntity>) {
    val tMax: Double? = rows.mapNotNull { it.temp }.maxOrNull()
    val tMin: Double? = rows.mapNotNull { it.temp }.minOrNull()
    val precip: Double = rows.sumOf { it.precip ?: 0.0 }
    val probMax: Int? = rows.mapNotNull { it.precipProb }.maxOrNull()
    val gustMax: Double? = rows.mapNotNull { it.gust ?: it.wind }.maxOrNull()
    /**
     * Daytime hours pick the code; if no hour is daytime, all hours are used.
     */
    val code: Int? = rows.filter { it.isDay }.ifEmpty { rows }.mapNotNull { it.code }.maxOrNull()
    val humMin: Int? = rows.mapNotNull { it.humidity }.minOrNull()
    val humMax: Int? = rows.mapNotNull { it.humidity }.maxOrNull()
}
