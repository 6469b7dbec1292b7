package com.lormevik.dogagunlugu.services

import android.content.Context
import com.lormevik.dogagunlugu.data.MapDao
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.utils.Geo

/**
 * "Yakınından geçince haber ver": while a route is recorded, warns once when the user comes within
 * the set radius of a note marked for it. The note is armed again after the user has moved more
 * than twice the radius away.
 */
object ProximityAlerts {

    private const val NOTIF_BASE = 5000

    private val fired = HashSet<Int>()   // not id → uyarı verildi, henüz uzaklaşılmadı

    suspend fun check(context: Context, dao: MapDao, lat: Double, lng: Double) {
        if (!SettingsRepository.proximityEnabled.value) return
        val radius = SettingsRepository.proximityRadius.value.toFloat()
        for (m in dao.getProximityNotes()) {
            if (!m.hasLocation) continue
            val d = Geo.distance(lat, lng, m.latitude, m.longitude)
            val fire = synchronized(this) {
                when {
                    d <= radius -> fired.add(m.id)
                    d > radius * 2 -> { fired.remove(m.id); false }
                    else -> false
                }
            }
            if (!fire) continue
            Alerts.vibrate(context, strong = false)
            Alerts.notify(
                context, Alerts.CH_AREA, NOTIF_BASE + m.id % 1000,
                "📍 \"${m.title}\" yakınındasın",
                "Yaklaşık ${d.toInt()} m ötede. Haritada görmek için dokun."
            )
        }
    }
}
