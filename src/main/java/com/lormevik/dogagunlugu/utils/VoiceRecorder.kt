/*
 * Records one microphone clip at a time into a file obtained from MediaStorage. The live
 * MediaRecorder and its output file are the shared state, and a non-null recorder marks an active
 * recording. Call start before stop or cancel.
 */
package com.lormevik.dogagunlugu.utils

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import com.lormevik.dogagunlugu.data.MediaStorage
import java.io.File

/**
 * Tek seferlik sesli not kaydı: AAC/M4A. Kayıt bitince yerel dosya adı döner.
 */
@Suppress("DEPRECATION")
internal class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    var startedAt: Long = 0L
        private set

    val isRecording: Boolean get() = recorder != null

    /** Kaydı başlatır; başarıda true. İzin yoksa/hata olursa false (çökmez). */
    fun start(): Boolean {
        // A second start while already recording does nothing and reports success, so the running
        // file is kept.
        if (recorder != null) return true
        val out = MediaStorage.newVoiceFile(context)
        // MediaRecorder(Context) exists from API 31 (S), while older devices use the deprecated
        // no-argument constructor, hence the suppression.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
        else MediaRecorder()
        return try {
            // MediaRecorder needs this order: source, output format, encoder, then encoder
            // settings and output file, before prepare and start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(96000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            // State is stored only after start succeeds, so a failure leaves isRecording false.
            recorder = r
            file = out
            startedAt = System.currentTimeMillis()
            true
        } catch (t: Throwable) {
            // On failure the half-built recorder is released and its output file removed.
            runCatching { r.release() }
            out.delete()
            false
        }
    }

    /** Kaydı durdurur ve dosya adını döndürür; başarısızsa ya da dosya boşsa null. */
    fun stop(): String? {
        val r = recorder ?: return null
        val f = file
        // The fields are cleared before stopping, so even if stop throws, the object is ready for
        // a new start.
        recorder = null
        file = null
        val ok = try {
            // stop throws when no valid data was captured, for example on a very short clip; that
            // case yields null and the file is deleted.
            r.stop()
            runCatching { r.release() }
            true
        } catch (t: Throwable) {
            runCatching { r.release() }
            false
        }
        return if (ok && f != null && f.length() > 0) f.name else {
            f?.delete()
            null
        }
    }

    /** İptal: kaydı durdur ve dosyayı sil. */
    fun cancel() {
        val f = file
        stop()
        f?.delete()
    }
}
