/*
 * Holds one weather observation for a time and position, and converts it to and from a compact
 * JSON object. toJson writes each nullable reading only when it is present, and fromJson reads
 * these back through optDoubleOrNull and optIntOrNull. shortText builds a one-line summary from
 * the emoji, the rounded temperature and the description, which Weather derives from code and
 * isDay.
 */
package com.lormevik.dogagunlugu.utils

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Tek bir hava durumu gözlemi; belirli bir zaman ve konuma ait.
 * JSON'da kısa alan adları kullanıyoruz (t/lat/lng/temp/hum/wind/cloud/code).
 */
data class WeatherSnapshot(
    val time: Long,
    val lat: Double,
    val lng: Double,
    val temp: Double?,
    val feels: Double?,        // hissedilen
    val humidity: Int?,
    val windKmh: Double?,      // km/saat
    val windDir: Int?,
    val gustKmh: Double?,      // km/saat
    val cloud: Int?,
    val precip: Double?,
    val pressure: Double?,
    val code: Int?,
    val isDay: Boolean = true,
    val source: String = "live"
) {

    /** Kısa özet satırı: emoji, varsa yuvarlanmış sıcaklık ve açıklama. */
    fun shortText(): String = buildString {
        append(emoji)
        // The temperature is left out when it is null. For example, 21.6 rounds to 22 and appears
        // as " 22°".
        temp?.let { append(" ").append(it.roundToInt()).append("°") }
        append(" ").append(description)
    }

    /**
     * This value is computed on each access and is not stored, so it takes no part in the data
     * class equals or copy.
     */
    val description: String get() = Weather.describe(code)
    val emoji: String get() = Weather.emoji(code, isDay)

    fun toJson(): JSONObject = JSONObject().apply {
        put("t", time)
        put("lat", lat)
        put("lng", lng)
        // Null readings are skipped, so their keys are absent from the JSON rather than set to
        // null.
        temp?.let { put("temp", it) }
        feels?.let { put("feels", it) }
        humidity?.let { put("hum", it) }
        windKmh?.let { put("wind", it) }
        windDir?.let { put("dir", it) }
        gustKmh?.let { put("gust", it) }
        cloud?.let { put("cloud", it) }
        precip?.let { put("precip", it) }
        pressure?.let { put("press", it) }
        code?.let { put("code", it) }
        put("day", isDay)
        put("src", source)
    }

    companion object {
        /**
         * If "t" is missing it reads as 0, and missing lat or lng read as 0.0. A missing "day" or
         * "src" falls back to true and "live", the same as the constructor defaults.
         */
        fun fromJson(o: JSONObject): WeatherSnapshot = WeatherSnapshot(
            time = o.optLong("t"),
            lat = o.optDouble("lat", 0.0),
            lng = o.optDouble("lng", 0.0),
            temp = o.optDoubleOrNull("temp"),
            feels = o.optDoubleOrNull("feels"),
            humidity = o.optIntOrNull("hum"),
            windKmh = o.optDoubleOrNull("wind"),
            windDir = o.optIntOrNull("dir"),
            gustKmh = o.optDoubleOrNull("gust"),
            cloud = o.optIntOrNull("cloud"),
            precip = o.optDoubleOrNull("precip"),
            pressure = o.optDoubleOrNull("press"),
            code = o.optIntOrNull("code"),
            isDay = o.optBoolean("day", true),
            source = o.optString("src", "live")
        )
    }
}
