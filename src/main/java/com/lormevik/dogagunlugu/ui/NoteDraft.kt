package com.lormevik.dogagunlugu.ui

import android.net.Uri

/**
 * Holds a note's form values before saving. In seasonMonths, April and May set bits 3 and 4,
 * giving 24. Latitude and longitude always hold numbers, so check hasLocation before using them.
 */
data class NoteDraft(
    val existingId: Int?,
    val title: String,
    val note: String,
    val icon: String,
    val latitude: Double,
    val longitude: Double,
    // Rakım; null = kaydedilmemiş.
    val altitude: Double?,
    val keptMedia: List<String>,
    val newMedia: List<Uri>,
    val removedMedia: List<String>,
    val routeId: Int?,
    val timestamp: Long?,
    // true = konum dolu; false = lat/lon yoksayılmalı. Default true.
    val hasLocation: Boolean = true,
    // null = kategorisiz.
    val categoryId: Int? = null,
    // Bağlı notların kimlikleri.
    val linkedNoteIds: List<Int> = emptyList(),
    // Not başına yakınlık uyarısı seçimi.
    val proximityAlert: Boolean = false,
    // Sezon/aktivite bitmask'i (Ocak=bit0..Aralık=bit11); 0 = yıl boyu (sezonsuz).
    val seasonMonths: Int = 0,
    // true ise başlık rotadan otomatik adlandırılır.
    val autoNameFromRoute: Boolean = false,
    // Yedek başlık.
    val fallbackTitle: String = "Not"
)
