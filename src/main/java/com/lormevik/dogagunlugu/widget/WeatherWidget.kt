/*
 * Builds the home-screen widget from cached weather rows for the last stored location, and wires
 * four tap targets that open MainActivity with an action string. onUpdate runs the build on an IO
 * coroutine under goAsync, then applies one shared RemoteViews to every widget id. requestUpdate
 * triggers the same path by broadcasting ACTION_APPWIDGET_UPDATE to this provider. The action
 * constants are the values QuickActions.handleIntent accepts.
 */
package com.lormevik.dogagunlugu.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.R
import com.lormevik.dogagunlugu.utils.Weather
import com.lormevik.dogagunlugu.utils.WeatherStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Ana ekran widget'ı: hava (Room cache'inden) + 3 hızlı aksiyon.
 * Yalnız `RemoteViews` üretir. Hava verisi tamamen uygulamanın cache'lediği
 * veriden gelir — widget kendi ağ çağrısı yapmaz. Uygulama [requestUpdate]
 * ile widget'ı anında tazeleyebilir.
 *
 * Düğmeler MainActivity'yi ilgili aksiyonla öne getirir.
 */
class WeatherWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync keeps the broadcast alive after onUpdate returns; finish sits in finally so it
        // is called on every path, including when building throws.
        val pending = goAsync()
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val views = build(app)
                appWidgetIds.forEach { appWidgetManager.updateAppWidget(it, views) }
            } catch (_: Exception) {
                // Sessiz
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * Returns early with only a hint text when there is no stored location or no row in the
     * window; otherwise fills the current, next-hours and last-fetch texts.
     */
    private suspend fun build(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.doga_widget)
        // Request codes 11 to 14 keep the four PendingIntents distinct, and they are set before
        // the early returns so taps work even without weather data.
        v.setOnClickPendingIntent(R.id.widget_btn_note, actionIntent(context, ACTION_QUICK_NOTE, 11))
        v.setOnClickPendingIntent(R.id.widget_btn_rec, actionIntent(context, ACTION_RECORD, 12))
        v.setOnClickPendingIntent(R.id.widget_btn_wx, actionIntent(context, ACTION_WEATHER, 13))
        v.setOnClickPendingIntent(R.id.widget_root, actionIntent(context, ACTION_WEATHER, 14)) // widget gövdesi de hava aksiyonunu açar

        val last = WeatherStore.lastLocation(context)
        if (last == null) {
            v.setTextViewText(R.id.widget_desc, "Hava için uygulamayı bir kez aç")
            return v
        }
        val dao = (context as DogaGunluguApp).database.mapDao()
        val now = System.currentTimeMillis()
        // The window runs from two hours back to eight hours ahead, so at 12:00 rows from 10:00 to
        // 20:00 are queried.
        val rows = WeatherStore.hours(dao, last.first, last.second, now - 2 * 3600_000, now + 8 * 3600_000)
        // The row nearest to now, past or future, counts as current; at 12:40 a 13:00 row (20 min
        // away) beats a 12:00 row (40 min away).
        val cur = rows.minByOrNull { kotlin.math.abs(it.time - now) }
        if (cur == null) {
            v.setTextViewText(R.id.widget_desc, "Hava verisi yok • internetle güncelle")
            return v
        }
        v.setTextViewText(R.id.widget_emoji, Weather.emoji(cur.code, cur.isDay))
        v.setTextViewText(R.id.widget_temp, cur.temp?.let { "${it.roundToInt()}°" } ?: "--°")
        v.setTextViewText(R.id.widget_desc, Weather.describe(cur.code) + (cur.feels?.let { " • his ${it.roundToInt()}°" } ?: ""))

        // Only fields that are present are joined with two spaces, so if all are null the text is
        // empty.
        val details = listOfNotNull(
            cur.wind?.let { "💨 ${it.roundToInt()} km/sa ${Weather.windDirName(cur.windDir)}" },
            cur.humidity?.let { "💧 %$it" },
            cur.precipProb?.let { "☔ %$it" }
        ).joinToString("  ")
        v.setTextViewText(R.id.widget_details, details)

        val hf = SimpleDateFormat("HH", Locale("tr", "TR"))
        // Up to four rows strictly after now, in the order returned, each shown as its hour plus
        // ":00", an emoji and a rounded temperature.
        v.setTextViewText(R.id.widget_next,
            rows.filter { it.time > now }.take(4).joinToString("   ") {
                "${hf.format(Date(it.time))}:00 ${Weather.emoji(it.code, it.isDay)} ${it.temp?.roundToInt() ?: "-"}°"
            })
        // Rows are non-empty at this point, so this is the latest fetch time across the window.
        val fetched = rows.maxOfOrNull { it.fetchedAt }
        v.setTextViewText(R.id.widget_updated, fetched?.let {
            "Güncelleme ${SimpleDateFormat("d MMM HH:mm", Locale("tr", "TR")).format(Date(it))}"
        } ?: "")
        return v
    }

    companion object {
        const val ACTION_QUICK_NOTE = "com.lormevik.dogagunlugu.action.QUICK_NOTE"
        const val ACTION_RECORD = "com.lormevik.dogagunlugu.action.QUICK_RECORD"
        const val ACTION_WEATHER = "com.lormevik.dogagunlugu.action.QUICK_WEATHER"

        /** Widget'ı anında tazelemek için güncelleme yayını gönderir. */
        fun requestUpdate(context: Context) {
            try {
                val mgr = AppWidgetManager.getInstance(context)
                val ids = mgr.getAppWidgetIds(ComponentName(context, WeatherWidget::class.java))
                // With no placed widgets there is nothing to refresh, so no broadcast is sent.
                if (ids.isEmpty()) return
                val intent = Intent(context, WeatherWidget::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
                context.sendBroadcast(intent)
            } catch (_: Exception) {}
        }

        /**
         * FLAG_UPDATE_CURRENT reuses a PendingIntent with the same request code and refreshes its
         * contents, and SINGLE_TOP hands the intent to a MainActivity already on top instead of
         * starting another one.
         */
        private fun actionIntent(context: Context, action: String, req: Int): PendingIntent {
            val i = Intent(context, MainActivity::class.java).apply {
                this.action = action
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            return PendingIntent.getActivity(
                context, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
