/*
 * Copies app-stored entries into the phone's shared public storage and reports a tally. save turns
 * each entry name into a File through MediaStorage. It then uses saveQ on Android 10 and later, or
 * saveLegacy below that. Both paths choose the destination in the same image, video, audio, other
 * order that placeName uses for its label. A thrown error from either path counts as one failure
 * rather than ending the loop, and Result.message turns the counts and labels into user-facing
 * text.
 */
package com.lormevik.dogagunlugu.utils

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.lormevik.dogagunlugu.data.MediaKind
import com.lormevik.dogagunlugu.data.MediaStorage

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dosyaları telefonun GENEL depolamasına kaydeder. Türe göre uygun klasörlere düşer:
 * fotoğraf → Resimler, video → Filmler, ses → Müzik, diğerleri → İndirilenler.
 *
 * Android 10+ MediaStore ile, eski sürümlerde doğrudan dosya + uygulama izni.
 */
object DeviceSave {

    /**
     * Holds the success and failure counts, plus the distinct folder labels of saved entries in
     * the order save first added them.
     */
    class Result(val saved: Int, val failed: Int, val places: Set<String>) {
        /**
         * Branch order decides the wording. Only failures gives no places, and a mixed run gives
         * both counts without places: saved=2, failed=1 reads "2 dosya kaydedildi, 1 dosya
         * kaydedilemedi". An empty run (0, 0) falls to the last branch with an empty place list.
         */
        fun message(): String = when {
            saved == 0 && failed > 0 -> "Kaydedilemedi"
            failed > 0 -> "$saved dosya kaydedildi, $failed dosya kaydedilemedi"
            saved == 1 -> "Kaydedildi: ${places.joinToString()}"
            else -> "$saved dosya kaydedildi: ${places.joinToString()}"
        }
    }

    /** Eski sürümlerde (< Android 10) yazma izni istenmeli mi? */
    fun needsLegacyPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * This subfolder goes under every public directory in both save paths and in placeName, so the
     * shown label matches the real location.
     */
    const val FOLDER = "DogaGunlugu"

    /** Verilen dosya adlarını kaydeder; başarı/başarısızlık ve konumları döner. */
    suspend fun save(context: Context, entries: List<String>): Result =
        withContext(Dispatchers.IO) {
            var saved = 0
            var failed = 0
            // The set collapses several files saved into the same folder to one label.
            val places = LinkedHashSet<String>()
            for (entry in entries) {
                val file = MediaStorage.resolve(context, entry)
                // An entry that cannot be resolved to a local file counts as failed and nothing is
                // written.
                if (file == null) { failed++; continue }
                // runCatching turns any thrown error into false, so one bad file does not stop the
                // remaining entries.
                val ok = runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveQ(context, file, entry)
                    else saveLegacy(context, file, entry)
                }.getOrDefault(false)
                if (ok) { saved++; places.add(placeName(entry)) } else failed++
            }
            Result(saved, failed, places)
        }

    /**
     * Kind is tested before isAudio, in the same order as saveQ and saveLegacy, so the label
     * always names the folder the file was written to.
     */
    internal fun placeName(entry: String): String = when {
        MediaStorage.kind(entry) == MediaKind.IMAGE -> "Galeri › Resimler/$FOLDER"
        MediaStorage.kind(entry) == MediaKind.VIDEO -> "Galeri › Filmler/$FOLDER"
        MediaStorage.isAudio(entry) -> "Müzik/$FOLDER"
        else -> "İndirilenler/$FOLDER"
    }

    internal fun saveQ(context: Context, file: File, entry: String): Boolean {
        // The guard keeps the MediaStore calls below, which need Android 10, from running on older
        // versions even when this is called directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val name = MediaStorage.displayName(entry)
        // A wildcard type from mimeType is replaced with a generic binary type, so the row always
        // gets a concrete MIME type.
        val mime = MediaStorage.mimeType(entry).takeIf { it != "*/*" } ?: "application/octet-stream"

        val kind = MediaStorage.kind(entry)
        val (collection, relPath) = when {
            kind == MediaKind.IMAGE ->
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to
                    "${Environment.DIRECTORY_PICTURES}/$FOLDER"
            kind == MediaKind.VIDEO ->
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to
                    "${Environment.DIRECTORY_MOVIES}/$FOLDER"
            MediaStorage.isAudio(entry) ->
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to
                    "${Environment.DIRECTORY_MUSIC}/$FOLDER"
            else ->
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to
                    "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER"
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
            // While IS_PENDING is 1 the new row is hidden from other apps. It is reset to 0 only
            // after the bytes are fully copied.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // A null insert means no row exists, so there is nothing to delete.
        val uri = resolver.insert(collection, values) ?: return false
        return try {
            val stream = resolver.openOutputStream(uri) ?: error("açılamadı")
            // The copy uses a 256 KiB buffer, and use closes both streams even if the copy throws.
            stream.use { out -> FileInputStream(file).use { it.copyTo(out, 256 * 1024) } }
            val done = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(uri, done, null, null)
            true
        } catch (e: Throwable) {
            // Yarım kalan kaydı geri al
            runCatching { resolver.delete(uri, null, null) }
            false
        }
    }

    /**
     * Writes straight into the public directory, so the caller needs the storage permission
     * reported by needsLegacyPermission.
     */
    internal fun saveLegacy(context: Context, file: File, entry: String): Boolean {
        val kind = MediaStorage.kind(entry)
        val base = when {
            kind == MediaKind.IMAGE -> @Suppress("DEPRECATION")
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            kind == MediaKind.VIDEO ->
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            MediaStorage.isAudio(entry) ->
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            else -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        }
        val dir = File(base, FOLDER)
        // Returns false only when the folder is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) return false
        var target = File(dir, MediaStorage.displayName(entry))
        var i = 1
        // Aynı adlı dosya varsa "ad (n).uzantı" biçiminde boş bir ad bul
        while (target.exists()) {
            val n = MediaStorage.displayName(entry)
            val dot = n.lastIndexOf('.')
            // For example, "photo.jpg" tries "photo (1).jpg", then "photo (2).jpg". A name without
            // a dot, or whose only dot is first such as ".nomedia", gets the suffix at the end:
            // ".nomedia (1)".
            val alt = if (dot > 0) "${n.substring(0, dot)} ($i)${n.substring(dot)}" else "$n ($i)"
            target = File(dir, alt); i++
        }
        // With overwrite false, the copy throws if the target appeared after the existence check,
        // and save records that as a failure.
        file.copyTo(target, overwrite = false)
        // The media scanner indexes the new file so gallery and music apps can see it. No callback
        // is passed, so this does not wait for the scan.
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), null, null)
        return true
    }
}
