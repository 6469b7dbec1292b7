package com.lormevik.dogagunlugu.services

import android.content.Context
import com.lormevik.dogagunlugu.data.AREA_ALERT_ENTER
import com.lormevik.dogagunlugu.data.AREA_ALERT_EXIT
import com.lormevik.dogagunlugu.data.AreaEntity
import com.lormevik.dogagunlugu.data.MapDao
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.data.latLngs
import com.lormevik.dogagunlugu.utils.AreaMath

/**
 * Verilen konuma göre uyarı alanlarını denetler; kullanıcı bir alanın dışına çıkınca veya
 * içine girince uyarır (titreşim + isteğe bağlı alarm sesi + bildirim).
 */
object AreaGuard {

    private const val BUFFER_M = 20.0        // sınıra bundan yakınsa içeride/dışarıda durumu belirsiz sayılır
    private const val REFRESH_MS = 60_000L   // alan listesi bellekte en çok 1 dk tutulur
    private const val NOTIF_BASE = 4000

    private var cache: List<AreaEntity> = emptyList()
    private var cacheTime = 0L
    private val state = HashMap<Int, Boolean>()   // alan id → önceki içeride/dışarıda durumu

    @Synchronized
    fun invalidate() { cacheTime = 0L }

    /**
     * After reset every area goes through the silent first-fix step again.
     */
    @Synchronized
    fun reset() { state.clear(); cacheTime = 0L }

    suspend fun check(context: Context, dao: MapDao, lat: Double, lng: Double) {
        val now = System.currentTimeMillis()
        // cacheTime 0 forces a reload on the next check; otherwise the list is reused for up to 60
        // s.
        val stale = synchronized(this) { now - cacheTime > REFRESH_MS }
        if (stale) {
            // A failed query caches an empty list, so no area alerts fire until the next refresh.
            val fresh = try { dao.getAlertAreas() } catch (_: Exception) { emptyList() }
            synchronized(this) { cache = fresh; cacheTime = now }
        }
        val areas = synchronized(this) { cache }
        for (a in areas) {
            val poly = a.latLngs()
            // Fewer than 3 points cannot form a polygon.
            if (poly.size < 3) continue
            val inside = AreaMath.contains(poly, lat, lng)
            val edge = AreaMath.distanceToEdge(poly, lat, lng)
            val isInside: Boolean? = when {
                inside && edge >= BUFFER_M -> true
                !inside && edge >= BUFFER_M -> false
                else -> null // sınıra yakın → GPS zıplaması, bekleme yap
            }
            // Within 20 m of the edge the stored state is left unchanged, so GPS jitter cannot
            // flip it back and forth.
            if (isInside == null) continue
            val prev = synchronized(this) { state[a.id] }
            synchronized(this) { state[a.id] = isInside }
            // The first fix for an area only records its state, so starting already outside does
            // not fire.
            if (prev == null || prev == isInside) continue // ilk denetim veya değişim yok
            val exited = prev && !isInside
            val entered = !prev && isInside
            // AREA_ALERT_EXIT fires on exit, AREA_ALERT_ENTER on entry; other values never fire.
            val fire = (a.alertMode == AREA_ALERT_EXIT && exited) || (a.alertMode == AREA_ALERT_ENTER && entered)
            if (fire) fire(context, a, exited, edge)
        }
    }

    private fun fire(context: Context, a: AreaEntity, exited: Boolean, edge: Double) {
        val title = "\u26a0\ufe0f \"${a.name}\"" + (if (exited) " alanının DIŞINA çıktın" else " alanına GİRDİN")
        val msg = if (exited)
            "Sınırdan yaklaşık ${edge.toInt()} m uzaktasın. Haritada alanı görmek için dokun."
        else
            "Bu alana girince uyarmamı istemiştin. Sınırdan yaklaşık ${edge.toInt()} m içeridesin."

        Alerts.vibrate(context, strong = true)
        if (SettingsRepository.alarmSound.value) Alerts.alarm(context)
        // Area id 1234 gives notification id 4234; ids 1000 apart share one slot and replace each
        // other.
        Alerts.notify(context, Alerts.CH_AREA, NOTIF_BASE + a.id % 1000, title, msg)
    }
}
