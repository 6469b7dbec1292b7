/*
 * Writes a parsed import plan into the database through the DAO and reports what changed. A full
 * backup wipes everything first and keeps each item's recorded origin, while other imports stamp
 * the sender or author and the current time. The steps run in a fixed order: categories, then
 * routes with their points, then notes, then note links, then areas, and for full backups the
 * authors last. Maps from uuid to row id carry results between the steps, so notes can find routes
 * and categories written earlier and links can find notes. The function returns the added, updated
 * and skipped counts for notes and routes, plus the media paths an overwrite dropped.
 */
package com.lormevik.dogagunlugu.data

import java.util.UUID

// --- Yardımcı: içe aktarılan öğenin kökeni ---
// Tam yedekte öğenin kendi kökeni aynen korunur. Diğer içe aktarmalarda üretici
// (yoksa gönderen) bu cihazın kendisiyse köken boş kalır; değilse üretici bilgisi
// şimdiki zamanla birlikte yazılır.
private fun originOf(
    plan: ImportPlan,
    itemAuthorId: String?,
    itemAuthorName: String?,
    itemImportedAt: Long?,
    myId: String?,
    now: Long
): Origin = when {
    plan.isFullBackup -> Origin(itemAuthorId, itemAuthorName, itemImportedAt)
    else -> {
        // The name comes from the item only when the item has its own author id; otherwise the
        // sender's name is used, so a name is never paired with another person's id.
        val aId = itemAuthorId ?: plan.senderId
        val aName = if (itemAuthorId != null) itemAuthorName else plan.senderName
        // When both ids are null this is false, so the item gets the "unknown" id and the
        // placeholder name with the current time.
        val fromThisDevice = aId != null && aId == myId
        if (fromThisDevice) Origin(null, null, null)
        else Origin(aId ?: "unknown", aName ?: "Bilinmeyen kişi", now)
    }
}

// --- Pakeri uygula (DB'ye yaz) ---
/** @param myId bu cihazın üretici kimliği. */
suspend fun applyImportPlan(
    dao: MapDao,
    plan: ImportPlan,
    strategy: ConflictStrategy,
    myId: String?
): ImportApplyResult {
    // The n counters are for notes and the r counters for routes; categories and areas are not
    // counted.
    var nAdded = 0; var nUpdated = 0; var nSkipped = 0
    var rAdded = 0; var rUpdated = 0; var rSkipped = 0
    val orphan = mutableListOf<String>()

    // The wipe runs before any lookup by uuid, so every later existence check sees the database
    // after the wipe.
    if (plan.isFullBackup) dao.wipeAll()   // tam yedek: önce her şeyi sil

    val now = System.currentTimeMillis()
    // Tam yedekte üreticiler en sonda tek tek eklenir; diğer paketlerde gönderen
    // (bu cihaz değilse) üretici olarak kaydedilir.
    plan.senderId?.let {
        // This runs only when the plan carries a sender id. If myId is null, any sender id is
        // recorded.
        if (!plan.isFullBackup && it != myId) dao.upsertAuthor(AuthorEntity(it, plan.senderName ?: "Bilinmeyen kişi", now))
    }

    // --- Kategoriler (üst id çözümlemesiyle; döngü güvenli) ---
    val catIdByUuid = HashMap<String, Int>()
    val pendingCats = plan.categories.toMutableList()
    // The guard caps the passes at 50. Categories that never become ready stay unwritten. For
    // example, if A's parent is B and B's parent is A, both fail every pass and both are dropped.
    var guard = 0
    while (pendingCats.isNotEmpty() && guard < 50) {
        guard++
        val iter = pendingCats.iterator()
        while (iter.hasNext()) {
            val c = iter.next()
            // A parent that is not in the plan counts as ready. Its id is then looked up in the
            // database and may be null.
            val parentReady = c.parentUuid == null || catIdByUuid.containsKey(c.parentUuid) ||
                !plan.categories.any { it.uuid == c.parentUuid }
            if (!parentReady) continue
            val parentId = c.parentUuid?.let { catIdByUuid[it] ?: dao.getCategoryByUuid(it)?.id }
            val existing = dao.getCategoryByUuid(c.uuid)
            val id = if (existing != null) {
                // SKIP and COPY both leave an existing category unchanged; COPY makes no duplicate
                // category.
                if (strategy == ConflictStrategy.OVERWRITE) dao.updateCategory(existing.copy(name = c.name, icon = c.icon, parentId = parentId))
                existing.id
            } else {
                dao.insertCategory(CategoryEntity(name = c.name, icon = c.icon, parentId = parentId, uuid = c.uuid)).toInt()
            }
            // Recording the id here lets children later in this pass or in the next pass resolve
            // their parent.
            catIdByUuid[c.uuid] = id
            iter.remove()
        }
    }

    // --- Rotalar (+ noktaları) ---
    val routeIdByUuid = HashMap<String, Int>()
    for (r in plan.routes) {
        val origin = originOf(plan, r.authorId, r.authorName, r.importedAt, myId, now)
        // Authors other than this device and the sender are recorded here; the sender was already
        // recorded above.
        if (!plan.isFullBackup && r.authorId != null && r.authorId != myId && r.authorId != plan.senderId) {
            dao.upsertAuthor(AuthorEntity(r.authorId, r.authorName ?: "Bilinmeyen kişi", now))
        }

        val existing = dao.getRouteByUuid(r.uuid)
        val targetRouteId: Int
        val writePoints: Boolean
        when {
            existing == null -> {
                targetRouteId = dao.insertRoute(
                    RouteEntity(name = r.name, startTime = r.startTime, endTime = r.endTime,
                        totalDistanceMeters = r.distance, elevationGain = r.gain, elevationLoss = r.loss,
                        uuid = r.uuid, importedAt = origin.importedAt, authorId = origin.authorId, authorName = origin.authorName,
                        weatherJson = r.weatherJson, kind = r.kind)
                ).toInt()
                writePoints = true; rAdded++
            }
            // A skipped route keeps its points, but its id is still mapped so notes in the plan
            // can attach to it.
            strategy == ConflictStrategy.SKIP -> { targetRouteId = existing.id; writePoints = false; rSkipped++ }
            strategy == ConflictStrategy.OVERWRITE -> {
                dao.updateRoute(existing.copy(name = r.name, startTime = r.startTime, endTime = r.endTime,
                    totalDistanceMeters = r.distance, elevationGain = r.gain, elevationLoss = r.loss,
                    importedAt = origin.importedAt, authorId = origin.authorId, authorName = origin.authorName,
                    weatherJson = r.weatherJson ?: existing.weatherJson, kind = r.kind))
                // The old points are deleted so the rewrite below does not leave duplicates.
                targetRouteId = existing.id; writePoints = true; dao.deletePointsForRoute(targetRouteId); rUpdated++
            }
            else -> { // COPY: çakışan UUID → yeni UUID, " (kopya)"
                // The map entry below points the original uuid at the copy, so notes in this plan
                // that name that route attach to the copy.
                targetRouteId = dao.insertRoute(
                    RouteEntity(name = r.name + " (kopya)", startTime = r.startTime, endTime = r.endTime,
                        totalDistanceMeters = r.distance, elevationGain = r.gain, elevationLoss = r.loss,
                        uuid = UUID.randomUUID().toString(), importedAt = origin.importedAt,
                        authorId = origin.authorId, authorName = origin.authorName, weatherJson = r.weatherJson, kind = r.kind)
                ).toInt()
                writePoints = true; rAdded++
            }
        }
        routeIdByUuid[r.uuid] = targetRouteId
        if (writePoints && r.points.isNotEmpty()) {
            // Points are inserted at most 2000 per call. For example, 4500 points take three
            // calls: 2000, 2000 and 500.
            r.points.chunked(2000).forEach { chunk ->
                dao.insertPoints(chunk.map { RoutePointEntity(routeId = targetRouteId, latitude = it.lat, longitude = it.lng, altitude = it.alt, timestamp = it.ts) })
            }
        }
    }

    // --- Notlar ---
    // Bağlantılar, önce tüm notlar oluşsun diye ikinci turda yazılır.
    val noteIdByUuid = HashMap<String, Int>()
    val needsLink = ArrayList<Pair<Int, List<String>>>()
    for (m in plan.markers) {
        // Routes written in this run take precedence over the database, including skipped routes
        // and copies. An unresolved uuid leaves the note without a route.
        val routeId = m.routeUuid?.let { routeIdByUuid[it] ?: dao.getRouteByUuid(it)?.id }
        val categoryId = m.categoryUuid?.let { catIdByUuid[it] ?: dao.getCategoryByUuid(it)?.id }
        // İçeri aktarılan her nota kökeni yazılır (rotalarla aynı mantık).
        val origin = originOf(plan, m.authorId, m.authorName, m.importedAt, myId, now)
        if (!plan.isFullBackup && m.authorId != null && m.authorId != myId && m.authorId != plan.senderId) {
            dao.upsertAuthor(AuthorEntity(m.authorId, m.authorName ?: "Bilinmeyen kişi", now))
        }

        val existing = dao.getMarkerByUuid(m.uuid)
        // Meteoroloji JSON'u: belgede varsa o; yoksa mevcut notun önbelleği korunur.
        val weatherJson = m.weatherJson ?: existing?.weatherJson
        // Yakınlık uyarısı kişisel bir ayardır: tam yedekte belgedeki değer, diğer
        // içe aktarmalarda mevcut notun değeri kullanılır (yeni notta kapalı).
        val proximity = when {
            plan.isFullBackup -> m.proximityAlert
            else -> existing?.proximityAlert ?: false
        }
        val base = MarkerEntity(
            title = m.title, note = m.note, latitude = m.lat, longitude = m.lng,
            iconType = m.icon, mediaUris = m.media.joinToString(","), timestamp = m.timestamp,
            routeId = routeId, altitude = m.altitude, uuid = m.uuid,
            categoryId = categoryId, hasLocation = m.hasLocation,
            importedAt = origin.importedAt, authorId = origin.authorId, authorName = origin.authorName,
            weatherJson = weatherJson, proximityAlert = proximity, seasonMonths = m.seasonMonths
        )
        val noteId: Int
        when {
            existing == null -> { noteId = dao.insertMarker(base).toInt(); nAdded++ }
            // A skipped note is still mapped so other notes can link to it. The continue keeps its
            // own links out of the link pass, so they stay as they are.
            strategy == ConflictStrategy.SKIP -> { noteId = existing.id; nSkipped++; noteIdByUuid[m.uuid] = noteId; continue }
            strategy == ConflictStrategy.OVERWRITE -> {
                // Yeni içerikte artık bulunmayan medya dosyaları yetim olarak raporlanır.
                val newMedia = m.media.toSet()
                // Media in the old list but not in the new one is reported. A path repeated in the
                // old list is reported once per repeat.
                existing.mediaList().forEach { if (it !in newMedia) orphan.add(it) }
                dao.updateMarker(base.copy(id = existing.id)); noteId = existing.id; nUpdated++
            }
            else -> { noteId = dao.insertMarker(base.copy(title = m.title + " (kopya)", uuid = UUID.randomUUID().toString())).toInt(); nAdded++ }
        }
        noteIdByUuid[m.uuid] = noteId
        // Links are queued until every note in the plan has an id.
        needsLink += (noteId to m.linkedUuids)
    }

    // --- Bağlantılar ---
    for ((noteId, uuids) in needsLink) {
        // Uuids that resolve neither in this run nor in the database are dropped without notice.
        val targets = uuids.mapNotNull { noteIdByUuid[it] ?: dao.getMarkerByUuid(it)?.id }
        when {
            // An empty link list in the plan clears the note's links. For example, the list
            // ["a","b"] with neither found resolves to nothing, and the existing links are kept.
            targets.isEmpty() && uuids.isEmpty() -> dao.deleteLinksForNote(noteId)
            targets.isNotEmpty() -> dao.setLinks(noteId, targets)
            // Bağlantı alanı vardı ama hiçbiri çözümlenemedi → mevcut bağlantılara dokunma.
        }
    }

    // --- Alanlar (uuid ile) ---
    for (a in plan.areas) {
        val existing = dao.getAreaByUuid(a.uuid)
        val entity = AreaEntity(uuid = a.uuid, name = a.name, color = a.color,
            points = a.points, alertMode = a.alertMode, createdAt = a.createdAt)
        // Under SKIP no branch matches, so an existing area is left alone. Areas are not counted.
        when {
            existing == null -> dao.insertArea(entity)
            // Mevcut alanın uyarı modu korunur.
            strategy == ConflictStrategy.OVERWRITE ->
                dao.updateArea(entity.copy(id = existing.id, alertMode = existing.alertMode))
            // Kopya: yeni UUID, " (kopya)" adı, uyarı modu 0.
            strategy == ConflictStrategy.COPY ->
                dao.insertArea(entity.copy(uuid = UUID.randomUUID().toString(),
                    name = a.name + " (kopya)", alertMode = 0))
        }
    }

    // --- Tam yedek: notlarda ve rotalarda geçen üreticileri ekle ---
    if (plan.isFullBackup) {
        // A later entry for the same id replaces an earlier one, and a missing name falls back to
        // the name already stored for that id. Routes run after notes, so a route's non-null name
        // wins. This device's own id is included too.
        for ((id, name) in buildMap<String, String> {
            plan.markers.forEach { m -> m.authorId?.let { put(it, m.authorName ?: this[it] ?: "Bilinmeyen kişi") } }
            plan.routes.forEach { r -> r.authorId?.let { put(it, r.authorName ?: this[it] ?: "Bilinmeyen kişi") } }
        }) dao.upsertAuthor(AuthorEntity(id, name, now))
    }

    // The orphan list may contain duplicates; it reports paths and deletes no files here.
    return ImportApplyResult(nAdded, nUpdated, nSkipped, rAdded, rUpdated, rSkipped, orphan)
}
