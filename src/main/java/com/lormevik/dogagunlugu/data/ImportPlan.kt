package com.lormevik.dogagunlugu.data

/**
 * isFullBackup decides whether settings are restored; sender fields, exportedAt and areas may be
 * absent.
 */
class ImportPlan(
    val isFullBackup: Boolean,
    val title: String,
    val settings: Map<String, String>,   // tam yedekte geri yüklenecek ayarlar
    val categories: List<PCategory>,
    val routes: List<PRoute>,
    val markers: List<PMarker>,
    val senderId: String? = null,        // göndericinin kimliği
    val senderName: String? = null,      // göndericinin adı (gösterim)
    val exportedAt: Long? = null,
    val senderAvatarPath: String? = null, // göndericinin avatarı
    val areas: List<PArea> = emptyList()
)
