/*
 * Drives two emergency signals on one background coroutine scope: a repeating alarm tone played
 * from a static AudioTrack, and a torch flashing the Morse SOS pattern. Each start method stores
 * its Job and returns early while that Job is set, so repeated starts don't stack. The matching
 * stop method cancels the Job and clears it, so a later start can run again. The tone buffer is
 * built on the caller's thread, then replayed inside the coroutine. release() ends both signals.
 */
package com.lormevik.dogagunlugu.utils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.sin

class SosTools(private val context: Context) {

    /**
     * Both signal coroutines run here, off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    // ===== DÜDÜK (sabit 3150Hz) =====
    private var whistleJob: Job? = null
    private var track: AudioTrack? = null

    fun startWhistle() {
        if (whistleJob != null) return
        val sampleRate = 44100
        val freq = 3150.0
        val durationMs = 350
        // Sample count for one beep: 44100 * 350 / 1000 = 15435.
        val n = sampleRate * durationMs / 1000
        val pcm = ShortArray(n)
        // Fade-out ekledik yavaş susmasın
        for (i in 0 until n) {
            val t = i.toDouble() / sampleRate
            // Linear 400-sample ramps at both ends, about 9 ms at 44.1 kHz, keep the beep from
            // starting or ending with a click; sample 200, for example, gets gain 0.5.
            val env = when {
                i < 400 -> i / 400.0 // attack
                i > n - 400 -> (n - i) / 400.0 // release
                else -> 1.0
            }
            // The peak is 90% of full 16-bit scale, so the value stays inside Short range before
            // toShort().
            val v = sin(2.0 * Math.PI * freq * t) * env * Short.MAX_VALUE * 0.9
            pcm[i] = v.toInt().toShort()
        }

        whistleJob = scope.launch {
            try {
                @Suppress("DEPRECATION")
                val t = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(pcm.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                // MODE_STATIC needs the whole clip written before play. The buffer size is
                // pcm.size * 2 because each 16-bit sample takes two bytes.
                t.write(pcm, 0, pcm.size)
                track = t
                // A stop that came before the track was stored found nothing to release.
                if (!isActive) { t.release(); return@launch }
                // Cancelling makes delay throw CancellationException, which the catch below
                // absorbs.
                while (isActive) {
                    // Each round is three beeps, each restarted from the start of the static
                    // buffer by stop, reloadStaticData and play. The beeps are spaced 350 + 200 =
                    // 550 ms apart, and a 1200 ms pause follows.
                    repeat(3) {
                        t.stop()
                        t.reloadStaticData()
                        t.play()
                        delay(durationMs + 200L)
                    }
                    delay(1200L)
                }
            } catch (_: Exception) { /* sessizlik */ }
        }
    }

    fun stopWhistle() {
        whistleJob?.cancel(); whistleJob = null
        // Errors from stop or release are ignored, so the references below are still cleared.
        try {
            track?.stop(); track?.release()
        } catch (_: Exception) {}
        track = null
    }

    // ===== TORÇ SOS (... --- ...) =====
    private var torchJob: Job? = null

    /**
     * Recomputed on every read. It is true if any camera reports a flash, and false if the camera
     * service throws.
     */
    val hasTorch: Boolean
        get() = try {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            cm.cameraIdList.any {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        } catch (_: Exception) { false }

    fun startTorchSos(): Boolean {
        // Returns true when a pattern is already running, without starting a second one. It
        // returns false only when no flash camera is found or the lookup throws.
        if (torchJob != null) return true
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val camId = try {
            cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        } catch (_: Exception) { null } ?: return false

        val u = 220L  // nokta bip
        // pattern: nokta, nokta, nokta (S) -> çizgi (O) -> nokta nokta nokta (S)
        val seq = listOf<Long>(u, u, u,  3*u, 3*u, 3*u,  u, u, u)

        torchJob = scope.launch {
            try {
                while (isActive) {
                    for (i in seq.indices) {
                        cm.setTorchMode(camId, true)
                        delay(seq[i])
                        cm.setTorchMode(camId, false)
                        // harf ayıracı daha uzun
                        delay(if (i == 2 || i == 5) 3*u else u)
                    }
                    // Adds 1540 ms after the last 220 ms gap before the pattern repeats.
                    delay(7*u) // kelime arası
                }
            } catch (_: Exception) {
            } finally {
                // Runs on cancellation too, so stopping during an on phase still switches the
                // torch off.
                try { cm.setTorchMode(camId, false) } catch (_: Exception) {}
            }
        }
        return true
    }

    fun stopTorch() { torchJob?.cancel(); torchJob = null }

    fun release() { stopWhistle(); stopTorch() }
}
