package com.lormevik.dogagunlugu.ui

/**
 * Check failedMedia even when an id comes back; any value above zero means some attachments
 * failed.
 */
data class SaveResult(
    val id: Int,
    val failedMedia: Int  // kaydedilemeyen ek sayısı (0 = tam başarılı)
)
