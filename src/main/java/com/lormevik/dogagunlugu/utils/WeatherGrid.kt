/*
 * Holds one day's hourly weather sampled on an evenly spaced rows-by-cols lat/lng lattice. Each
 * array is indexed [hour][point], with point = row*cols + col, the order WeatherGridApi builds.
 */
package com.lormevik.dogagunlugu.utils

import kotlin.ranges.coerceAtLeast

/** Seçili güne ait saatlik hava ızgarası; diziler [zaman][nokta] biçimindedir. */
class WeatherGrid(
    val day: String,
    val rows: Int, val cols: Int,
    val north: Double, val south: Double, val east: Double, val west: Double,
    val times: List<Long>,
    val temp: Array<DoubleArray>,     // °C
    val precip: Array<DoubleArray>,   // mm
    val cloud: Array<DoubleArray>,    // %
    val wind: Array<DoubleArray>,     // km/sa
    val windDir: Array<DoubleArray>,  // derece
    val humidity: Array<DoubleArray>, // %
    val code: Array<DoubleArray>,     // WMO
) {
    /**
     * Rows run north to south and columns west to east. coerceAtLeast(1) keeps a single row or
     * column from dividing by zero, and with rows=7, r=3 is the midpoint latitude.
     */
    fun lat(r: Int) = north - (north - south) * r / (rows - 1).coerceAtLeast(1)
    fun lng(c: Int) = west + (east - west) * c / (cols - 1).coerceAtLeast(1)
}
