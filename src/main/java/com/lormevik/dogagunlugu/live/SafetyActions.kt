/*
 * Builds the high-priority "are you okay?" alarm notification and owns its fixed id so it can be
 * replaced or cancelled later. Tapping the body opens MainActivity on the live screen. Each of the
 * two buttons sends a broadcast to SafetyActionReceiver, which calls cancel after a successful
 * request.
 */
package com.lormevik.dogagunlugu.live

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.R
import com.lormevik.dogagunlugu.sync.SyncEngine

/**
 * "Beni merak et" onay bildirimi. Kullanıcı 15 dk içinde yanıt vermezse acil kişilerine
 * haber verileceğini söyler; düğmeler SafetyActionReceiver'a gider.
 */
object SafetyActions {
    const val ACTION_CHECKIN = "com.lormevik.dogagunlugu.safety.CHECKIN"
    const val ACTION_EXTEND = "com.lormevik.dogagunlugu.safety.EXTEND"
    /**
     * Separate from the receiver's result id 1254, so the prompt and the result message can both
     * be on screen.
     */
    private const val NOTIF_ID = 1250

    fun showAsk(context: Context) {
        // On API 33 and later, showAsk returns silently without the runtime notification
        // permission; earlier versions need no grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // The "dg_safety" channel must exist before notifying on Android 8 and later, or the
        // notification is dropped.
        SyncEngine.ensureChannels(context)

        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then receives the
        // "dg_open" extra through onNewIntent.
        val tap = Intent(context, MainActivity::class.java)
            .putExtra("dg_open", "live").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val openPi = PendingIntent.getActivity(
            context, 1251, tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Each button gets its own action string and request code (1252, 1253), so the two
        // PendingIntents never merge. UPDATE_CURRENT refreshes one that already exists instead of
        // reusing stale extras.
        fun action(action: String, code: Int): PendingIntent {
            val i = Intent(context, SafetyActionReceiver::class.java).setAction(action)
            return PendingIntent.getBroadcast(
                context, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        val n = NotificationCompat.Builder(context, "dg_safety")
            .setSmallIcon(R.drawable.doga_ic_stat_tree)
            .setContentTitle("🛟 İyi misin?")
            .setContentText("Dönüş saatin geçti. Yanıt vermezsen acil kişilerine haber verilecek.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Dönüş saatin geçti. 15 dakika içinde yanıt vermezsen acil kişilerine son konumunla birlikte haber verilecek.",
            ))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(openPi)
            .addAction(0, "✅ Döndüm, iyiyim", action(ACTION_CHECKIN, 1252))
            .addAction(0, "+1 saat", action(ACTION_EXTEND, 1253))
            .setAutoCancel(true)
            .build()

        // The permission can still be revoked between the check and this call, so a
        // SecurityException is swallowed rather than crashing.
        try {
            NotificationManagerCompat.from(context).notify(NOTIF_ID, n)
        } catch (_: SecurityException) { /* izin yok */ }
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIF_ID)
    }
}
