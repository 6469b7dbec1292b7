package com.lormevik.dogagunlugu.ui.components

/** Tek bir uydunun durumu (GnssStatus'tan). cn0 dB-Hz, açılar derece, taşıyıcı MHz. */
class GnssSat(
    val constellation: String,
    val svid: Int,
    val cn0: Float,
    val elevation: Float,
    val azimuth: Float,
    val used: Boolean,
    val carrierMhz: Float?
)

/** GNSS alıcısının bir anlık görüntüsü: uydular, ilk kilitlenme süresi ve DOP değerleri. */
class GnssSnapshot(
    val gpsEnabled: Boolean,
    val started: Boolean,
    val sats: List<GnssSat>,
    val ttffMs: Int?,
    val pdop: Float?,
    val hdop: Float?,
    val vdop: Float?,
    val time: Long
) {
    /** Konumda kullanılan uydu sayısı. */
    val used: Int get() = sats.count { it.used }

    /** Görünen (bildirilen) uydu sayısı. */
    val visible: Int get() = sats.size

    /** Konumda kullanılan uyduların ortalama sinyali; kullanılan yoksa null. */
    val avgUsedCn0: Float?
        get() = sats.filter { it.used }.map { it.cn0 }.ifEmpty { null }?.average()?.toFloat()

    /** En güçlü 4 uydunun ortalama sinyali; sinyal alınan uydu yoksa null. */
    val bestFourCn0: Float?
        get() = sats.map { it.cn0 }.filter { it > 0f }.sortedDescending().take(4)
            .ifEmpty { null }?.average()?.toFloat()

    /** Konumda L5/E5a bandında (~1176 MHz) bir uydu kullanılıyor mu. */
    val dualFrequency: Boolean get() = sats.any { it.used && (it.carrierMhz ?: 9999f) < 1200f }
}
