/*
 * Read-only result of prepareImport that wraps the parsed plan, the staging folder, the conflict
 * count and the media count. Its other properties derive display values from the plan on every
 * access.
 */
package com.lormevik.dogagunlugu.backup

import com.lormevik.dogagunlugu.data.ImportPlan
import com.lormevik.dogagunlugu.data.SettingsRepository
import java.io.File

// İçe aktarma ön-izlemesi: zip açıldı, özet çıkarıldı, uygulamaya hazır.
class ImportPreview internal constructor(
    val plan: ImportPlan,
    val staging: File,
    val conflicts: Int,
    val mediaFiles: Int,
) {
    val isFullBackup: Boolean get() = plan.isFullBackup

    // Paket göndereninin adı ve avatarı
    val senderName: String? get() = plan.senderName
    /**
     * Returns null when there is no path or the file is gone, for example after staging was
     * deleted.
     */
    val senderAvatar: File?
        get() = plan.senderAvatarPath?.let { File(it).takeIf(File::exists) }
    val exportedAt: Long? get() = plan.exportedAt
    /**
     * Requires a non-null senderId, so a package without one never counts as coming from this
     * install.
     */
    val isFromMe: Boolean
        get() = plan.senderId != null &&
            plan.senderId == SettingsRepository.installId()

    val title: String? get() = plan.title
    val noteCount: Int get() = plan.markers.size
    val routeCount: Int get() = plan.routes.size
    val areaCount: Int get() = plan.areas.size
}
