package com.lormevik.dogagunlugu.data

import androidx.room.Entity

/** Bir hücre için saatlik hava kaydı. */
@Entity(tableName = "weather_hours", primaryKeys = ["cell", "time"])
data class WeatherHourEntity(
    val cell: String,
    val time: Long,
    val lat: Double,
    val lng: Double,
    val temp: Double?,
    val feels: Double?,
    val humidity: Int?,
    val precip: Double?,
    val precipProb: Int?,
    val code: Int?,
    val cloud: Int?,
    val pressure: Double?,
    val wind: Double?,
    val windDir: Int?,
    val gust: Double?,
    val isDay: Boolean,
    val fetchedAt: Long
)
