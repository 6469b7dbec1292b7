package com.lormevik.dogagunlugu.ui.map

/**
 * Harita üzeri hava katmanının gösterdiği büyüklük. Sıra, paneldeki seçim çiplerinin sırasıdır.
 */
enum class WeatherLayerKind(val emoji: String, val title: String) {
    PRECIP("🌧️", "Yağış"),
    TEMP("🌡️", "Sıcaklık"),
    WIND("💨", "Rüzgâr"),
    CLOUD("☁️", "Bulut"),
    HUMIDITY("💧", "Nem"),
}
