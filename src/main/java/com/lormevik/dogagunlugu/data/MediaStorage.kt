/*
 * Copies picked content into one private media folder and turns the stored entry names back into
 * files, display names, kinds, MIME types and sizes. saveFromUri and newVoiceFile build names as
 * doga_, a second-resolution timestamp, a four-digit random number and the original or voice name.
 * displayName splits that pattern back apart. resolve, delete and kind read the entries that are
 * stored later. Every call to mediaDir creates the folder if it does not yet exist.
 */
package com.lormevik.dogagunlugu.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream

/** Uygulama içi medya klasörü; dosyalar URI'den buraya kopyalanır.
 * İsimleşme: doga_<tarihsaat>_<rastgele>_<orijinalad> → gösterirken orijinal ad geri alınır.
 */
object MediaStorage {

    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
    private val VIDEO_EXT = setOf("mp4", "3gp", "mkv", "webm", "mov", "avi", "m4v", "ts")
    private val AUDIO_EXT = setOf("m4a", "aac", "mp3", "ogg", "opus", "wav", "amr", "flac")

    /** Ses kaydı mı (entry bir dosya adı veya yol) — uzantıya göre. */
    fun isAudio(entry: String): Boolean {
        // An extension in the audio set answers at once. Otherwise the platform MIME table
        // decides, so a type such as audio/x-something still counts as audio.
        val e = extension(entry)
        if (e in AUDIO_EXT) return true
        val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(e)
        return mime?.startsWith("audio/") == true
    }

    /** Aynı saniyede iki kayıt aynı dosyaya düşmesin diye rastgele ek almış yeni bir ses dosyası yolu
     * döner. doga_<saniye>_<rast4>_Ses_kaydi_<saniye>.m4a biçimi. */
    fun newVoiceFile(context: Context): File {
        // The pattern has a hyphen and no underscore, so displayName's split into four parts on
        // "_" stays aligned.
        val s = java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US).format(java.util.Date())
        // The random part runs from 1000 to 9998, so it is always four digits.
        val r = kotlin.random.Random.nextInt(1000, 9999)
        return File(mediaDir(context), "doga_${s}_${r}_Ses_kaydi_$s.m4a")
    }

    fun mediaDir(context: Context): File =
        File(context.filesDir, "media").apply { if (!exists()) mkdirs() }

    /** Kayıt/dosya adından diskteki gerçek dosyayı çöz (yoksa null). */
    fun resolve(context: Context, entry: String): File? {
        // Input with a slash is first tried as a path. Otherwise only the base name is looked up,
        // first in the media folder and then directly in filesDir. The first file that exists
        // wins.
        val name = entry.trim()
        if (name.isEmpty()) return null
        if (name.contains("/")) { val f = File(name); if (f.exists()) return f }
        val media = File(mediaDir(context), File(name).name)
        if (media.exists()) return media
        val top = File(context.filesDir, File(name).name)
        if (top.exists()) return top
        return null
    }

    fun entryName(entry: String) = File(entry.trim()).name

    /** Ekrana gösterilecek ad: doga_<tarihsaat>_<rast>_<orijinalad> → orijinalad. */
    fun displayName(entry: String): String {
        val n = entryName(entry)
        // A limit of 4 keeps underscores in the original name. For example,
        // doga_<time>_1234_my_photo.jpg splits into doga, <time>, 1234 and my_photo.jpg. Names
        // without the doga prefix are returned whole.
        val parts = n.split("_", limit = 4)
        return if (parts.size == 4 && parts[0] == "doga") parts[3] else n
    }

    /**
     * Takes the text after the last dot in the base name, in lower case. A name with no dot gives
     * "".
     */
    fun extension(entry: String): String = entryName(entry).substringAfterLast('.', "").lowercase()

    fun kind(entry: String): MediaKind {
        val e = extension(entry)
        if (e in IMAGE_EXT) return MediaKind.IMAGE
        if (e in VIDEO_EXT) return MediaKind.VIDEO
        // Audio extensions are caught here as OTHER before the MIME lookup, so they never become
        // IMAGE or VIDEO.
        if (e in AUDIO_EXT) return MediaKind.OTHER
        val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(e) ?: return MediaKind.OTHER
        return when {
            mime.startsWith("image/") -> MediaKind.IMAGE
            mime.startsWith("video/") -> MediaKind.VIDEO
            else -> MediaKind.OTHER
        }
    }

    fun mimeType(entry: String): String =
        android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(entry)) ?: "*/*"

    private fun sanitize(raw: String): String {
        // Each run of path separators, reserved characters, commas, semicolons or whitespace
        // becomes one "_". Leading and trailing underscores are then trimmed, and an empty result
        // becomes "dosya".
        val cleaned = raw.replace(Regex("[\\\\/:*?\"<>|,;\\s]+"), "_").trim('_')
        val name = cleaned.ifEmpty { "dosya" }
        val ext = name.substringAfterLast('.', "")
        if (name.length <= 80 || ext.isEmpty()) return name.take(80)
        // A long name keeps its extension: the part before the last dot is shortened instead.
        return (name.substringBeforeLast('.').take((79 - ext.length).coerceAtLeast(0)) + "." + ext).take(80)
    }

    /** URI'nin gerçek görünen adı (OpenableColumns) — uzantıyla birlikte. */
    private fun queryDisplayName(context: Context, uri: Uri): String? {
        return try {
            // A missing cursor, an empty cursor, a missing column or any thrown exception all give
            // null.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (i >= 0) c.getString(i) else null
                    } else null
                }
        } catch (e: Exception) {
            null
        }
    }

    /** Orijinal dosya adı: önce sorgu, yoksa path segmenti; uzantı eksikse MIME'dan tamamla. */
    fun originalName(context: Context, uri: Uri): String {
        var name = queryDisplayName(context, uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: "dosya"
        // A MIME-derived extension is added only when the name has no dot, so kind and extension
        // can still classify it.
        if ('.' !in name) {
            val mime = try { context.contentResolver.getType(uri) } catch (e: Exception) { null }
            val ext = mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            if (!ext.isNullOrEmpty()) name = "$name.$ext"
        }
        return name
    }

    /** Bir URI'yi klasöre kopyala, "doga_<tarihsaat>_<rast>_<orijinalad>" döner (entry); başarısızsa null. */
    fun saveFromUri(context: Context, uri: Uri): String? {
        val s = java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US).format(java.util.Date())
        val r = kotlin.random.Random.nextInt(1000, 9999)
        val base = "doga_${s}_${r}_${sanitize(originalName(context, uri))}"
        val dest = File(mediaDir(context), base)
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dest).use { out -> input.copyTo(out, bufferSize = 64 * 1024) }
            } ?: return null
            // The entry returned is the bare file name, not a path. resolve later finds it in the
            // media folder.
            if (dest.length() > 0) base else { dest.delete(); null }
        } catch (e: Exception) {
            // A copy that fails partway removes the partial file.
            dest.delete(); null
        }
    }

    fun delete(context: Context, entry: String) {
        val f = resolve(context, entry) ?: return
        // Only files under filesDir are removed. A path outside it that resolve accepted is left
        // alone.
        if (f.absolutePath.startsWith(context.filesDir.absolutePath)) f.delete()
    }

    fun humanSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(java.util.Locale.US, "%.0f KB", bytes / 1024.0)
        // For example, 5242880 bytes gives "5.0 MB".
        bytes < 1024L * 1024 * 1024 -> String.format(java.util.Locale.US, "%.1f MB", bytes / 1024.0 / 1024)
        else -> String.format(java.util.Locale.US, "%.2f GB", bytes / 1024.0 / 1024 / 1024)
    }
}
