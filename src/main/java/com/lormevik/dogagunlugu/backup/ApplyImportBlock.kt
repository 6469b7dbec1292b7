/*
 * Applies a previewed import by writing its plan to the database, clearing old media, moving the
 * staged media files into the media directory and, for a full backup, restoring the profile photo,
 * the local author avatars and the settings. A full backup forces the OVERWRITE strategy and wipes
 * all existing media and author files first. A partial import deletes only the media that the
 * database step reports as orphaned, and it stores the sender's avatar. The staging directory is
 * deleted in finally, whether the steps succeed or throw.
 */
package com.lormevik.dogagunlugu.backup

import android.content.Context
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.data.ConflictStrategy
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.data.SettingsRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyImportBlock(
    context: Context,
    preview: ImportPreview,
    onProgress: (String) -> Unit,
    strategy: ConflictStrategy,
): ImportSummary {
    val dao = (context.applicationContext as DogaGunluguApp).database.mapDao()
    val staging = preview.staging
    try {
        // 1) Veritabanı.
        onProgress("Veritabanı yazılıyor...")
        // Tam yedekte her zaman üzerine yazılır.
        val effectiveStrategy = if (preview.isFullBackup) ConflictStrategy.OVERWRITE else strategy
        // The database step runs first because its result supplies the orphanMedia list used in
        // step 2 and the counts returned at the end.
        val result = dao.applyImport(preview.plan, effectiveStrategy, SettingsRepository.installId())

        // 2) Mevcut medyayı temizle: tam yedekte tümü, aksi halde yalnız öksüz kalanlar.
        onProgress("Medyalar yerleştiriliyor...")
        val mediaDir = MediaStorage.mediaDir(context)
        if (preview.isFullBackup) {
            // Medya klasörü (alt klasörler dahil) ve doga_ ile başlayan dosyalar silinir.
            mediaDir.listFiles()?.forEach { it.deleteRecursively() }
            context.filesDir.listFiles()?.forEach {
                if (it.isFile && it.name.startsWith("doga_")) it.delete()
            }
        } else {
            // İçe aktarma sonrası öksüz kalan medyayı sil.
            result.orphanMedia.forEach { MediaStorage.delete(context, it) }
        }

        // 3) Staging medyalarını mediaDir içine taşı; taşınamazsa kopyala.
        var mediaCount = 0
        File(staging, "media").listFiles()?.forEach { file ->
            val target = File(mediaDir, file.name)
            // A file that already exists under the same name is kept as it is, and the staged copy
            // is removed later by the finally cleanup.
            if (!target.exists()) {
                // renameTo can fail, for example across file systems, so the file is copied and
                // then its staged source is deleted.
                if (!file.renameTo(target)) {
                    file.copyTo(target, overwrite = true)
                    file.delete()
                }
            }
            // This counts every staged file, including ones skipped because the target already
            // existed.
            mediaCount++
        }

        // 4) Gönderenin profil fotoğrafını yerel yazar avatarı olarak kaydet (kendi kimliğimiz değilse).
        val senderId = preview.plan.senderId
        val senderAvatarStaged = preview.senderAvatar
        // The sender avatar is saved only for a partial import from another install that shipped
        // an avatar.
        if (!preview.isFullBackup && senderId != null && senderId != SettingsRepository.installId() && senderAvatarStaged != null) {
            runCatching {
                senderAvatarStaged.copyTo(SettingsRepository.authorAvatarFile(context, senderId), overwrite = true)
            }
            // The change is notified even when the copy above failed, because runCatching swallows
            // that error.
            SettingsRepository.notifyAvatarChanged()
        }

        // Tam yedek: ayarları + profil fotoğrafını geri yükle.
        if (preview.isFullBackup) {
            val avatarDest = SettingsRepository.avatarFile(context)
            val avatarStaged = File(staging, "profile/avatar.jpg")
            // When the archive has no avatar, the local one is deleted so the restored state
            // matches the backup.
            if (avatarStaged.exists()) avatarStaged.copyTo(avatarDest, overwrite = true) else avatarDest.delete()
            // Yerel yazarlar da arşivdekine birebir eşleşsin.
            val authorsDir = File(context.filesDir, "authors")
            authorsDir.deleteRecursively()
            File(staging, "authors").listFiles()?.forEach { f ->
                if (f.isFile && f.name.endsWith(".jpg")) runCatching {
                    authorsDir.mkdirs(); f.copyTo(File(authorsDir, f.name), overwrite = true)
                }
            }
            // importSettings is called on the main dispatcher.
            withContext(Dispatchers.Main) { SettingsRepository.importSettings(preview.plan.settings) }
        }

        return ImportSummary(
            result.notesAdded, result.notesUpdated, result.notesSkipped,
            result.routesAdded, result.routesUpdated, result.routesSkipped,
            mediaCount, preview.isFullBackup,
        )
    } finally {
        staging.deleteRecursively()
    }
}
