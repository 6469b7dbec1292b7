/*
 * Alerts gathers the app's alert outputs: notification channels, notifications, vibration and an
 * alarm sound. notify creates the channels and checks permission first, then posts a notification
 * whose tap opens MainActivity. vibrate picks the device vibrator for the API level and plays a
 * pattern once. alarm and its timed stop run on the main looper and share one ringtone field, so a
 * newer alarm silences the older one. stopAlarm clears that field.
 */
package com.lormevik.dogagunlugu.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lormevik.dogagunlugu.MainActivity

/**
 * Tüm uygulama uyarılarının tek merkezi: bildirim kanalları, titreşim ve alarm sesi.
 */
object Alerts {

    /**
     * Channel ids are passed to notify as its channel argument; AreaGuard uses CH_AREA for area
     * alerts.
     */
    const val CH_AREA = "AreaAlertChannel"
    const val CH_WEATHER = "WeatherAlertChannel"
    const val CH_RETURN = "ReturnAdvisorChannel"

    /**
     * Alarm starts and their delayed stops are posted here, so they run on the main thread in the
     * order they were posted.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Kanallar mevcut değilse oluşturulur (createNotificationChannel idempotent). */
    fun ensureChannels(context: Context) {
        // Channels exist only from API 26 (O), so older versions return without creating anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        NotificationChannel(CH_AREA, "Alan uyarıları", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Çizdiğin alanın dışına çıkınca / içine girince"
            enableVibration(true)
        }.let(nm::createNotificationChannel)
        NotificationChannel(CH_WEATHER, "Hava uyarıları", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Yaklaşan fırtına, kuvvetli yağış, sert rüzgar"
        }.let(nm::createNotificationChannel)
        NotificationChannel(CH_RETURN, "Dönüş asistanı", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Karanlık çökmeden dönmen gerektiğinde"
        }.let(nm::createNotificationChannel)
    }

    /**
     * The runtime POST_NOTIFICATIONS check applies only from API 33. Below that this always
     * returns true.
     */
    fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun notify(context: Context, channel: String, id: Int, title: String, text: String) {
        // Any exception is swallowed, so callers never see a failure from building or posting.
        try {
            ensureChannels(context)
            // Without permission the method returns quietly and nothing is posted.
            if (!canNotify(context)) return
            val open = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Using the notification id as the request code gives each id its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes an existing one with the same id.
            val pi = PendingIntent.getActivity(
                context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val n = NotificationCompat.Builder(context, channel)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // Posting again with the same id replaces the earlier notification instead of adding a
            // second one.
            context.getSystemService(NotificationManager::class.java)?.notify(id, n)
        } catch (_: Exception) { }
    }

    fun vibrate(context: Context, strong: Boolean = true) {
        try {
            // Each pattern starts at once and alternates on and off times. Strong is 700 on, 250
            // off, 700 on, 250 off, 1200 on, 3100 ms in all. Weak is 300 on, 150 off, 300 on, 750
            // ms.
            val pattern = if (strong) longArrayOf(0, 700, 250, 700, 250, 1200)
            else longArrayOf(0, 300, 150, 300)
            val vib: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            // Devices without vibration hardware are skipped.
            if (vib == null || !vib.hasVibrator()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the waveform once with no loop.
                vib.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(pattern, -1)
            }
        } catch (_: Exception) { }
    }

    // Alarm sesi tek bir Ringtone ile çalar; yenisi gelince eskisi susturulur (üst üste binmesin).
    @Volatile private var ringtone: Ringtone? = null

    fun alarm(context: Context, seconds: Int = 6) {
        main.post {
            try {
                // Any ringtone still playing is stopped before the new one starts.
                stopAlarm()
                // If no default alarm sound is set, the default notification sound is used.
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val r = RingtoneManager.getRingtone(context.applicationContext, uri) ?: return@post
                // The alarm usage plays the sound on the alarm volume stream.
                r.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                r.play()
                // The field is set only after play() returns. The delayed stop compares against
                // this exact reference.
                ringtone = r
                // Auto-stop after seconds × 1000 ms (6000 ms by default), unless a newer alarm took over.
                main.postDelayed({ if (ringtone === r) stopAlarm() }, seconds * 1000L)
            } catch (_: Exception) { }
        }
    }

    fun stopAlarm() {
        try { ringtone?.stop() } catch (_: Exception) { }
        // The field is cleared even if stop() threw, so the next alarm starts from an empty field.
        ringtone = null
    }
}
