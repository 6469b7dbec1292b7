/*
 * Extracts a ZIP backup or package chosen by Uri into a freshly emptied cache staging folder,
 * reporting progress as it goes. It then reads data.json into a plan and adds the sender avatar
 * path if the avatar file exists. For packages that are not full backups, it counts routes,
 * markers and areas whose uuid is already in the database. It also counts the media files. On
 * success the staging folder is kept and handed to the returned ImportPreview; on any exception it
 * is deleted and the exception is rethrown.
 */
package com.lormevik.dogagunlugu.backup

import android.content.Context
import android.net.Uri
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.data.ImportPlan
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

// ZIP'i açar, plan + çakışma + medya sayısını hesaplar (değişiklik YAPMAZ).
suspend fun prepareImport(
    context: Context,
    onProgress: (String) -> Unit,
    source: Uri,
): ImportPreview {
    val dao = (context.applicationContext as DogaGunluguApp).database.mapDao()
    // Wiping staging first keeps files left by an earlier import from mixing into this one.
    val staging = File(context.cacheDir, "import_staging").apply {
        deleteRecursively()
        mkdirs()
    }
    // The trailing separator makes the prefix check reject sibling folders whose names merely
    // start with "import_staging".
    val stagingPath = staging.canonicalPath + File.separator
    try {
        onProgress("Dosya açılıyor...")
        val input = context.contentResolver.openInputStream(source)
            ?: throw IllegalStateException("Dosya açılamadı")
        var count = 0
        ZipInputStream(BufferedInputStream(input, 262144)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Backslashes are turned into slashes so that Windows-style names are checked and
                // placed as subfolders.
                val rel = entry.name.replace('\\', '/')
                // Dizinleri ve staging dışına çıkan yolları atla
                if (!entry.isDirectory &&
                    !rel.contains("..") &&
                    !rel.startsWith("/")) {
                    val out = File(staging, rel)
                    // The canonical path resolves the real location, so a file is written only if
                    // it lands inside staging.
                    if (out.canonicalPath.startsWith(stagingPath)) {
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { fos ->
                            zip.copyTo(fos, 262144)
                        }
                        count++
                        if (count % 10 == 0) {
                            onProgress("Dosyalar çıkarılıyor... ($count)")
                        }
                    }
                }
                // closeEntry skips any unread data of a skipped entry before the next entry is
                // read.
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }

        val dataFile = File(staging, "data.json")
        if (!dataFile.exists()) {
            throw IllegalStateException("Bu bir Doğa Günlüğü yedeği veya paketi değil")
        }
        onProgress("Veriler okunuyor...")
        val parsedPlan = BackupManager.parseData(dataFile)
        val avatarFile = File(staging, "sender/avatar.jpg")
        // The avatar is referenced by its absolute path inside staging, so that path is only valid
        // while staging exists.
        val plan = if (avatarFile.exists())
            ImportPlan(
                parsedPlan.isFullBackup,
                parsedPlan.title,
                parsedPlan.settings,
                parsedPlan.categories,
                parsedPlan.routes,
                parsedPlan.markers,
                parsedPlan.senderId,
                parsedPlan.senderName,
                parsedPlan.exportedAt,
                avatarFile.absolutePath,
                parsedPlan.areas,
            ) else parsedPlan

        // Çakışma sayısı: yalnızca tam yedek olmayan paketlerde, uuid'si
        // veritabanında zaten bulunan kayıtlar sayılır.
        var conflicts = 0
        if (!plan.isFullBackup) {
            plan.routes.forEach {
                if (dao.getRouteByUuid(it.uuid) != null) conflicts++
            }
            plan.markers.forEach {
                if (dao.getMarkerByUuid(it.uuid) != null) conflicts++
            }
            plan.areas.forEach {
                if (dao.getAreaByUuid(it.uuid) != null) conflicts++
            }
        }
        // listFiles returns null when there is no media folder, which gives 0; only direct
        // children are counted.
        val mediaCount = File(staging, "media").listFiles()?.size ?: 0
        return ImportPreview(plan, staging, conflicts, mediaCount)
    } catch (e: Exception) {
        // Staging is removed only on failure; on success the caller owns it.
        staging.deleteRecursively()
        throw e
    }
}
