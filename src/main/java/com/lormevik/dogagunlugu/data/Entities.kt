package com.lormevik.dogagunlugu.data

/**
 * Blank input or stray commas produce no empty entries.
 */
fun MarkerEntity.mediaList(): List<String> =
    mediaUris.split(",").map { it.trim() }.filter { it.isNotEmpty() }
fun RouteEntity.isActive(): Boolean = endTime == null

// ═══ Alt kategori yardımcıları ═══
// Bir kategorinin tam yolu: "Kuşlar › Serçegiller › Serçe". Kategori bulunamazsa null döner.
fun categoryPath(categoryId: Int?, all: List<CategoryEntity>): String? {
    if (categoryId == null) return null
    val byId = all.associateBy { it.id }
    val parts = mutableListOf<String>()
    var cur = byId[categoryId]
    var guard = 0
    // The guard stops after 20 levels, so a parentId cycle cannot loop forever; deeper chains keep
    // only the leaf and its 19 nearest parents.
    while (cur != null && guard < 20) {
        parts.add(0, cur.name)
        cur = cur.parentId?.let { byId[it] }
        guard++
    }
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" › ")
}

// Bir kategori + tüm alt dalları (kendisi dahil).
fun categoryWithDescendants(categoryId: Int, all: List<CategoryEntity>): Set<Int> {
    val result = mutableSetOf(categoryId)
    var changed = true
    // Repeats passes until nothing is added, so children listed before their parents are still
    // found; each id is added once, so cycles end.
    while (changed) {
        changed = false
        for (c in all) {
            val p = c.parentId
            if (p != null && p in result && c.id !in result) { result.add(c.id); changed = true }
        }
    }
    return result
}

// ════════════════════════════════════════════════════════════════════
//  AĞ (ÇOK KULLANICILI) — yardımcılar
// ════════════════════════════════════════════════════════════════════

fun MarkerEntity.isMine(): Boolean = authorId == null
fun RouteEntity.isMine(): Boolean = authorId == null

const val ROUTE_KIND_RECORDED = 0   // kaydedilmiş gezi
const val ROUTE_KIND_PLANNED = 1    // planlanmış gezi
fun RouteEntity.isPlanned(): Boolean = kind == ROUTE_KIND_PLANNED

/**
 * Locale.US forces a dot decimal, so the "," and ";" separators stay unambiguous for latLngs.
 */
fun encodeLatLngs(list: List<Pair<Double, Double>>): String =
    list.joinToString(separator = ";") { (la, ln) ->
        String.format(java.util.Locale.US, "%.6f,%.6f", la, ln)
    }

// ════════════════════════════════════════════════════════════════════
//  MEVSİM — yardımcılar
// ════════════════════════════════════════════════════════════════════

private val MONTH_SHORT = arrayOf("Oca", "Şub", "Mar", "Nis", "May", "Haz", "Tem", "Ağu", "Eyl", "Eki", "Kas", "Ara")

/**
 * Out-of-range values clamp to Oca or Ara instead of throwing.
 */
fun monthShortName(m: Int): String = MONTH_SHORT[m.coerceIn(0, 11)]

// Bir "aktif ay" bitmaskına (bit0=Oca…bit11=Ara) kullanıcı dostu dizgeyi üretir.
// Sürekli aylar aralığa çevrilir (Ara–Şub), süreksizler virgüllü listelenir.
fun seasonText(mask: Int): String? {
    if (mask == 0) return null
    val months = (0..11).filter { mask and (1 shl it) != 0 }
    if (months.size == 12) return "T\u00fcm y\u0131l"
    // art arda gelen ayları gruplara ayır
    val groups = mutableListOf<MutableList<Int>>()
    for (m in months) {
        val last = groups.lastOrNull()
        if (last != null && last.last() == m - 1) last.add(m) else groups.add(mutableListOf(m))
    }
    // Yıl sonu ile yıl başı bitişikse (Ara + Oca) iki grubu tek aralık yap
    if (groups.size > 1 && groups.first().first() == 0 && groups.last().last() == 11) {
        // ilk (Oca..) grubu son gruba ekle
        val first = groups.removeAt(0)
        groups.last().addAll(first)
    }
    return groups.joinToString(", ") { g ->
        if (g.size == 1) MONTH_SHORT[g[0]] else "${MONTH_SHORT[g.first()]}–${MONTH_SHORT[g.last()]}"
    }
}

fun MarkerEntity.inSeasonNow(): Boolean {
    if (seasonMonths == 0) return false
    // Calendar.MONTH is 0-based in the device's default time zone, matching bit0=Oca.
    val m = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) // 0=Oca
    return seasonMonths and (1 shl m) != 0
}

// ═══ Bölge (geofence) yardımcıları ═══
const val AREA_ALERT_NONE = 0
const val AREA_ALERT_EXIT = 1    // çıkışta bildir
const val AREA_ALERT_ENTER = 2   // girişte bildir

/** "lat,lng;lat,lng;…" metnini koordinat çiftleri listesine döker. */
fun AreaEntity.latLngs(): List<Pair<Double, Double>> =
    points.split(";").mapNotNull { s ->
        val p = s.split(","); if (p.size == 2) { val a = p[0].toDoubleOrNull(); val b = p[1].toDoubleOrNull(); if (a != null && b != null) a to b else null } else null
    }
