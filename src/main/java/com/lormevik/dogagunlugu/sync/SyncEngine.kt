/*
 * Keeps the local database and the backend in step while the app is in account mode. push drains
 * sync_outbox oldest first in batches of 200, turning each upsert into a uuid-keyed JSON record.
 * pull pages through server changes from a cursor stored per account in sync_meta. Deletes are
 * applied directly; upserts and note links go through the backup parser and importer. Media files
 * move separately and are tracked in sync_media. The remaining functions queue every record, drop
 * the queue, wipe local data, count rows and post Android notifications, and applying is switched
 * on around every bulk local write.
 */
package com.lormevik.dogagunlugu.sync

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.R
import com.lormevik.dogagunlugu.backup.BackupManager
import com.lormevik.dogagunlugu.data.AppDatabase
import com.lormevik.dogagunlugu.data.ConflictStrategy
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.data.NoteLinkEntity
import com.lormevik.dogagunlugu.data.mediaList
import com.lormevik.dogagunlugu.data.SettingsRepository
import java.io.File
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hesap modunda yerel veritabanını sunucuyla eşitler. SyncSchema'nın tetikleyicileri her yerel
 * değişikliği sync_outbox'a yazar; push onları kayıtların taşınabilir hâliyle (yedekteki
 * data.json biçimi) gönderir, pull sunucudaki değişiklikleri `applying` açıkken uygular ki
 * tetikleyiciler onları geri göndermesin. sync_media: state 1 = dosya sunucuda ve telefonda.
 */
object SyncEngine {
    /**
     * Exposed for callers; the functions in this object do not lock it themselves, so any
     * serialising of runs happens at the call site.
     */
    val mutex = Mutex()
    @Volatile var applying: Boolean = false

    private const val CLOUD_CHANNEL = "dg_cloud"
    /**
     * push reads these columns by position (0 entity, 1 uuid, 2 op, 3 changedAt, 4 ikey).
     */
    private const val OUTBOX_BATCH_SQL = "SELECT entity, uuid, op, changedAt, ikey FROM sync_outbox ORDER BY changedAt LIMIT 200"

    /**
     * Built by localCounts: four table row counts plus the number of plain files in the media
     * directory.
     */
    class LocalCounts(val routes: Int, val notes: Int, val categories: Int, val areas: Int, val media: Int)

    /**
     * Delegates the whole run to syncEngineSync and returns its Boolean unchanged.
     */
    suspend fun sync(context: Context, trigger: String): Boolean = syncEngineSync(context)

    /** Outbox'ı 200'lük parçalar hâlinde gönderir; yanıtlanan satırlar (aynı ikey ise) silinir. */
    suspend fun push(context: Context, db: AppDatabase, sdb: SupportSQLiteDatabase) {
        val dao = db.mapDao()
        while (true) {
            // changedAt becomes text so each row is a List<String> that can be destructured below;
            // it is turned back with toLong when sent.
            val rows = sdb.query(OUTBOX_BATCH_SQL).use { c ->
                List(c.count) { c.moveToNext(); listOf(c.getString(0), c.getString(1), c.getString(2), c.getLong(3).toString(), c.getString(4)) }
            }
            // The only exit: each round deletes what it sent, so the next query returns the
            // following batch until the outbox is empty.
            if (rows.isEmpty()) return
            val changes = JSONArray()
            for ((entity, uuid, op, changedAt, ikey) in rows) {
                // Only upserts carry content; for other ops data stays null and putOpt leaves the
                // key out.
                val data = if (op == "upsert") portable(dao, entity, uuid) else null
                // Gönderilmeden silinmiş bir kayıt: sunucu onu hiç bilmiyorsa silme olarak gider.
                changes.put(JSONObject().put("entity", entity).put("uuid", uuid)
                    .put("op", if (op == "upsert" && data == null) "delete" else op)
                    .put("changedAt", changedAt.toLong()).put("ikey", ikey).putOpt("data", data))
            }
            // If this call throws, nothing below runs, so the batch stays queued and goes again
            // next run with the same ikeys. The reply body is not used.
            ApiClient.obj("POST", "/sync/push", JSONObject().put("changes", changes))
            // Matching on ikey as well means a row rewritten with a new ikey while the request was
            // in flight survives and is sent in the next round.
            for (r in rows) sdb.execSQL("DELETE FROM sync_outbox WHERE entity = ? AND uuid = ? AND ikey = ?", arrayOf(r[0], r[1], r[4]))
        }
    }

    /**
     * Returns null when the record no longer exists locally. Local integer ids (route, category,
     * parent category, linked notes) are swapped for uuids so another device can resolve them.
     * Links and unknown entities get an empty object.
     */
    private suspend fun portable(dao: com.lormevik.dogagunlugu.data.MapDao, entity: String, uuid: String): JSONObject? =
        when (entity) {
            "note" -> dao.getMarkerByUuid(uuid)?.let { m ->
                val linked = dao.getLinksForNote(m.id).mapNotNull { dao.getMarker(it.libraryNoteId)?.uuid }
                // Links whose library note is gone are dropped from linkedUuids, and media are
                // sent as entry names rather than stored URIs.
                JSONObject().put("uuid", m.uuid).put("title", m.title).put("note", m.note)
                    .put("lat", m.latitude).put("lng", m.longitude).put("icon", m.iconType).put("timestamp", m.timestamp)
                    .putOpt("routeUuid", m.routeId?.let { dao.getRoute(it)?.uuid }).putOpt("altitude", m.altitude)
                    .putOpt("categoryUuid", m.categoryId?.let { id -> dao.getAllCategoriesOnce().find { it.id == id }?.uuid })
                    .put("hasLocation", m.hasLocation).put("linkedUuids", JSONArray(linked))
                    .put("media", JSONArray(m.mediaList().map { MediaStorage.entryName(it) }))
                    .putOpt("authorId", m.authorId).putOpt("authorName", m.authorName).putOpt("importedAt", m.importedAt)
                    .putOpt("weatherJson", m.weatherJson).put("proximityAlert", m.proximityAlert).put("seasonMonths", m.seasonMonths)
            }
            "route" -> dao.getRouteByUuid(uuid)?.let { r ->
                val pts = dao.getPointsForRoute(r.id)
                // endTime falls back to the last point's timestamp, then to startTime. Example:
                // endTime null and the last point at 1700 gives 1700; with no points, startTime is
                // used.
                JSONObject().put("uuid", r.uuid).put("name", r.name).put("startTime", r.startTime)
                    .put("endTime", r.endTime ?: pts.lastOrNull()?.timestamp ?: r.startTime)
                    .put("distance", r.totalDistanceMeters.toDouble()).put("gain", r.elevationGain.toDouble())
                    .put("loss", r.elevationLoss.toDouble())
                    .put("points", JSONArray(pts.map { p -> JSONObject().put("lat", p.latitude).put("lng", p.longitude).put("alt", p.altitude).put("ts", p.timestamp) }))
                    .putOpt("authorId", r.authorId).putOpt("authorName", r.authorName).putOpt("importedAt", r.importedAt)
                    .putOpt("weatherJson", r.weatherJson).put("kind", r.kind)
            }
            "category" -> dao.getCategoryByUuid(uuid)?.let { c ->
                JSONObject().put("uuid", c.uuid).put("name", c.name).put("icon", c.icon)
                    .putOpt("parentUuid", c.parentId?.let { id -> dao.getAllCategoriesOnce().find { it.id == id }?.uuid })
            }
            "area" -> dao.getAreaByUuid(uuid)?.let { a ->
                JSONObject().put("uuid", a.uuid).put("name", a.name).put("color", a.color)
                    .put("points", a.points).put("alertMode", a.alertMode).put("createdAt", a.createdAt)
            }
            // Bağlantının anahtarı iki notun uuid'sidir; içerik gerekmez.
            else -> JSONObject()
        }

    /** Notların telefonda olup sunucuya henüz gitmemiş medya dosyalarını yükler. */
    suspend fun uploadMedia(context: Context, sdb: SupportSQLiteDatabase) {
        // The set holds every media name referenced by any note, without duplicates.
        for (name in mediaNames(sdb)) {
            // State 1 means already uploaded; no row or state 0 means upload now.
            if (state(sdb, name) == 1) continue
            // A missing file is skipped without a sync_media row, so it is tried again on every
            // later run.
            val file = MediaStorage.resolve(context, name) ?: continue
            // The whole file is held in memory; NO_WRAP keeps the base64 free of line breaks
            // inside the JSON string.
            val b64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            // A failing upload throws out of the loop; files finished earlier in this run already
            // have state 1.
            ApiClient.obj("POST", "/sync/media", JSONObject().put("name", name).put("data", b64))
            sdb.execSQL("INSERT OR REPLACE INTO sync_media (name, state, tries) VALUES (?, 1, 0)", arrayOf(name))
        }
    }

    /** Sunucudaki değişiklikleri imleçten itibaren çeker ve uygular. */
    suspend fun pull(context: Context, db: AppDatabase, sdb: SupportSQLiteDatabase) {
        // The cursor is kept per account, so another account starts from "0" instead of reusing
        // this one.
        val key = "cursor:" + AccountStore.account.value?.userId
        val dao = db.mapDao()
        while (true) {
            // Re-read for every page, since the previous page stored a new cursor; "0" asks for
            // the full history.
            val since = meta(sdb, key) ?: "0"
            val page = ApiClient.obj("GET", "/sync/pull?since=$since&limit=500")
            val changes = page.optJSONArray("changes") ?: JSONArray()
            // Upserts for any entity other than these four are dropped by the safe call below.
            val groups = mapOf("category" to JSONArray(), "route" to JSONArray(), "note" to JSONArray(), "area" to JSONArray())
            val links = ArrayList<JSONObject>()
            // The finally block clears the flag even when parsing or a DAO call throws, so it
            // never stays on.
            setApplying(sdb, true)
            try {
                for (i in 0 until changes.length()) {
                    val c = changes.getJSONObject(i)
                    val entity = c.getString("entity")
                    val uuid = c.getString("uuid")
                    // Links wait until the page's notes are imported, so both ends can resolve to
                    // local ids.
                    if (entity == "link") { links += c; continue }
                    // Deletes run at once, before all of the page's upserts, so a delete followed
                    // by a re-upsert of the same uuid still leaves the record present.
                    if (c.optString("op") == "upsert") { groups[entity]?.put(c.getJSONObject("data")); continue }
                    when (entity) {
                        "note" -> dao.getMarkerByUuid(uuid)?.let { dao.deleteNote(it.id) }
                        "route" -> dao.getRouteByUuid(uuid)?.let { dao.deleteRouteCompletely(it.id) }
                        "category" -> dao.getCategoryByUuid(uuid)?.let { dao.deleteCategoryKeepChildren(it) }
                        "area" -> dao.getAreaByUuid(uuid)?.let { dao.deleteArea(it.id) }
                    }
                }
                // The grouped records are wrapped in the backup data.json shape so the backup
                // parser and importer can be reused, with this install's id as the sender.
                val me = SettingsRepository.installId()
                val plan = BackupManager.parseData(JSONObject().put("senderId", me).put("categories", groups["category"])
                    .put("routes", groups["route"]).put("markers", groups["note"]).put("areas", groups["area"]))
                dao.applyImport(plan, ConflictStrategy.OVERWRITE, me)
                // İçe aktarma mevcut alanın uyarı modunu korur; eşitlemede diğer cihazdaki değer geçerlidir.
                for (a in plan.areas) dao.getAreaByUuid(a.uuid)?.let { dao.updateArea(it.copy(alertMode = a.alertMode)) }
                // A link uuid is "noteUuid:libraryUuid", the form enqueueAll builds. A link is
                // skipped if either note is missing locally.
                for (c in links) {
                    val uuids = c.getString("uuid").split(':')
                    val noteId = dao.getMarkerByUuid(uuids[0])?.id ?: continue
                    val libId = uuids.getOrNull(1)?.let { dao.getMarkerByUuid(it) }?.id ?: continue
                    if (c.optString("op") == "upsert") dao.insertLinks(listOf(NoteLinkEntity(noteId, libId)))
                    else sdb.execSQL("DELETE FROM note_links WHERE noteId = ? AND libraryNoteId = ?", arrayOf(noteId, libId))
                }
            } finally {
                setApplying(sdb, false)
            }
            // The cursor advances only after the page is applied; an exception leaves it, and the
            // same page is fetched again next time.
            sdb.execSQL("INSERT OR REPLACE INTO sync_meta (k, v) VALUES (?, ?)", arrayOf(key, page.optString("cursor", since)))
            // Without "more" in the reply, paging stops.
            if (!page.optBoolean("more")) return
        }
    }

    /** Telefonda olmayan medya dosyalarını indirir; sunucuda bulunmayan dosya sonraki tura kalır. */
    suspend fun downloadMedia(context: Context, sdb: SupportSQLiteDatabase) {
        for (name in mediaNames(sdb)) {
            // Only files that are not already on the phone are fetched, whatever sync_media says.
            if (MediaStorage.resolve(context, name) != null) continue
            try {
                // The name is URI-encoded for the path and the file is written under that name in
                // the media directory.
                ApiClient.download("/sync/media/" + android.net.Uri.encode(name), File(MediaStorage.mediaDir(context), name))
                sdb.execSQL("INSERT OR REPLACE INTO sync_media (name, state, tries) VALUES (?, 1, 0)", arrayOf(name))
            } catch (e: ApiException) {
                // Only ApiException (a non-2xx answer) is caught; network errors propagate and end
                // the loop. OR IGNORE keeps an existing state, then tries counts failures: first
                // 404 gives 1, second gives 2.
                sdb.execSQL("INSERT OR IGNORE INTO sync_media (name, state, tries) VALUES (?, 0, 0)", arrayOf(name))
                sdb.execSQL("UPDATE sync_media SET tries = tries + 1 WHERE name = ?", arrayOf(name))
            }
        }
    }

    /** Okunmamış sunucu bildirimlerinden henüz gösterilmeyenleri Android bildirimi olarak gösterir. */
    suspend fun pollNotifications(context: Context) {
        // With no items array, the stored watermark is left untouched.
        val items = ApiClient.obj("GET", "/notifications?unread=1").optJSONArray("items") ?: return
        val sdb = AppDatabase.getDatabase(context).openHelper.writableDatabase
        // Per-account watermark: createdAt of the newest notification already shown.
        val key = "notified:" + AccountStore.account.value?.userId
        val last = meta(sdb, key)?.toLongOrNull() ?: 0L
        var newest = last
        for (i in 0 until items.length()) {
            val n = items.getJSONObject(i)
            val at = n.optLong("createdAt")
            // Unread items are returned again on every poll; this filter shows each one only once.
            // Items without createdAt read as 0 and are skipped.
            if (at <= last) continue
            // The low 12 bits of the server id's hash give ids 2000..6095, so the same item always
            // reuses the same notification slot.
            notify(context, 2000 + (n.optString("id").hashCode() and 0xfff), n.optString("title"), n.optString("body"), CLOUD_CHANNEL)
            newest = maxOf(newest, at)
        }
        // Written even when nothing new was shown; then newest equals last.
        sdb.execSQL("INSERT OR REPLACE INTO sync_meta (k, v) VALUES (?, ?)", arrayOf(key, newest.toString()))
    }

    fun pendingCount(sdb: SupportSQLiteDatabase): Int =
        sdb.query("SELECT COUNT(*) FROM sync_outbox").use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    fun ensureChannels(context: Context) {
        // Channels exist only from Android 8.0; earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel("dg_safety", "Beni merak et", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CLOUD_CHANNEL, "Topluluk bildirimleri", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun notify(context: Context, id: Int, title: String, text: String, channel: String) {
        // From Android 13, without POST_NOTIFICATIONS the call returns silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        ensureChannels(context)
        // Using id as the request code keeps each notification's PendingIntent separate;
        // FLAG_IMMUTABLE is required from Android 12.
        val open = PendingIntent.getActivity(context, id, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(context, channel).setSmallIcon(R.drawable.doga_ic_stat_tree)
            .setContentTitle(title).setContentText(text).setContentIntent(open).setAutoCancel(true).build()
        context.getSystemService(NotificationManager::class.java)?.notify(id, n)
    }

    /** Bekleyen gönderimleri bırakır (yerel veriler hesaba gönderilmeyecek). */
    fun clearQueue(context: Context) {
        val sdb = AppDatabase.getDatabase(context).openHelper.writableDatabase
        sdb.execSQL("DELETE FROM sync_outbox")
        // Also forgets which files were uploaded, so uploadMedia sends them all again later.
        sdb.execSQL("DELETE FROM sync_media")
    }

    /** Telefondaki her kaydı gönderilmek üzere kuyruğa koyar (yerel verileri hesaba aktar). */
    fun enqueueAll(context: Context) {
        val sdb = AppDatabase.getDatabase(context).openHelper.writableDatabase
        // Every queued row shares this one changedAt.
        val now = System.currentTimeMillis()
        for ((table, entity) in listOf("categories" to "category", "routes" to "route", "markers" to "note", "areas" to "area")) {
            // Each row gets a fresh 32-hex-character random ikey; rows without a uuid are skipped
            // because the server keys records by uuid.
            sdb.execSQL("INSERT OR REPLACE INTO sync_outbox (entity, uuid, op, changedAt, ikey, attempts) " +
                "SELECT ?, uuid, 'upsert', ?, lower(hex(randomblob(16))), 0 FROM $table WHERE uuid IS NOT NULL AND uuid <> ''",
                arrayOf(entity, now))
        }
        // Links are queued under "noteUuid:libraryUuid", the form pull splits on ':'.
        sdb.execSQL("INSERT OR REPLACE INTO sync_outbox (entity, uuid, op, changedAt, ikey, attempts) " +
            "SELECT 'link', a.uuid || ':' || b.uuid, 'upsert', ?, lower(hex(randomblob(16))), 0 " +
            "FROM note_links l JOIN markers a ON a.id = l.noteId JOIN markers b ON b.id = l.libraryNoteId", arrayOf(now))
        // Forces every media file to be treated as not yet uploaded.
        sdb.execSQL("DELETE FROM sync_media")
    }

    /** Telefondaki günlük verilerini siler; silmeler sunucuya gitmez, sonraki pull baştan başlar. */
    fun wipeLocal(context: Context, includeMedia: Boolean) {
        val db = AppDatabase.getDatabase(context)
        val sdb = db.openHelper.writableDatabase
        setApplying(sdb, true)
        try {
            // One transaction clears all six tables together; links go first and child rows come
            // before their parents (points before routes, markers before categories).
            db.runInTransaction {
                for (t in listOf("note_links", "areas", "route_points", "markers", "routes", "categories")) sdb.execSQL("DELETE FROM $t")
            }
        } finally {
            setApplying(sdb, false)
        }
        sdb.execSQL("DELETE FROM sync_outbox")
        sdb.execSQL("DELETE FROM sync_media")
        // Cursors and notification watermarks go, but the 'applying' row stays because setApplying
        // only updates it.
        sdb.execSQL("DELETE FROM sync_meta WHERE k <> 'applying'")
        // With includeMedia false, the files stay, so a later sync need not download them again.
        if (includeMedia) MediaStorage.mediaDir(context).listFiles()?.forEach { it.deleteRecursively() }
    }

    fun localCounts(context: Context): LocalCounts {
        val sdb = AppDatabase.getDatabase(context).openHelper.writableDatabase
        fun count(table: String) = sdb.query("SELECT COUNT(*) FROM $table").use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        return LocalCounts(count("routes"), count("markers"), count("categories"), count("areas"),
            MediaStorage.mediaDir(context).listFiles()?.count { it.isFile } ?: 0)
    }

    /**
     * mediaUris is comma-separated; empty entry names are dropped and the set removes files shared
     * by several notes.
     */
    private fun mediaNames(sdb: SupportSQLiteDatabase): Set<String> =
        sdb.query("SELECT mediaUris FROM markers WHERE mediaUris <> ''").use { c ->
            buildSet { while (c.moveToNext()) c.getString(0).split(',').map { MediaStorage.entryName(it) }.filter { it.isNotEmpty() }.forEach(::add) }
        }

    /**
     * null when the name has no sync_media row yet.
     */
    private fun state(sdb: SupportSQLiteDatabase, name: String): Int? =
        sdb.query("SELECT state FROM sync_media WHERE name = ?", arrayOf(name)).use { c -> if (c.moveToFirst()) c.getInt(0) else null }

    private fun meta(sdb: SupportSQLiteDatabase, k: String): String? =
        sdb.query("SELECT v FROM sync_meta WHERE k = ?", arrayOf(k)).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /**
     * Sets the field and the database row together so readers of either see the same state; the
     * UPDATE needs the row to exist already.
     */
    private fun setApplying(sdb: SupportSQLiteDatabase, on: Boolean) {
        applying = on
        sdb.execSQL("UPDATE sync_meta SET v = ? WHERE k = 'applying'", arrayOf(if (on) "1" else "0"))
    }
}
