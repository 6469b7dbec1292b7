/*
 * Builds and reads the ZIP archives used for full backups and for shared packages. The export
 * entry points collect rows through mapDao. writePackage adds the parent categories of the notes
 * and writes a .doga file into cache/share. writeArchive turns the rows into one data.json object,
 * then streams that object and each media file it can find into the ZIP. data.json holds no local
 * integer ids: routes, categories and linked notes are referred to by uuid. parseData reverses
 * this for a data.json object, building an ImportPlan, and throws when a record lacks a required
 * field.
 */
package com.lormevik.dogagunlugu.backup

import android.content.Context
import android.net.Uri
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.data.AreaEntity
import com.lormevik.dogagunlugu.data.CategoryEntity
import com.lormevik.dogagunlugu.data.ImportPlan
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.data.PArea
import com.lormevik.dogagunlugu.data.PCategory
import com.lormevik.dogagunlugu.data.PMarker
import com.lormevik.dogagunlugu.data.PPoint
import com.lormevik.dogagunlugu.data.PRoute
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.data.categoryWithDescendants
import com.lormevik.dogagunlugu.data.mediaList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Yerel yedek ve paylaşım paketleri. Her ikisi de aynı ZIP biçimindedir:
 * - `data.json`: [parseData]'nın okuduğu plan (ImportPlan alanlarıyla aynı adlar),
 * - `media/<ad>`: notların ekleri (yalnız dosya adıyla),
 * - tam yedekte `profile/avatar.jpg` ve `authors/<id>.jpg`, pakette `sender/avatar.jpg`.
 */
object BackupManager {

    /** Tüm veriyi kullanıcının seçtiği dosyaya (.zip) yazar. */
    suspend fun exportFull(context: Context, uri: Uri, onProgress: (String) -> Unit): BackupSummary =
        withContext(Dispatchers.IO) {
            // All four lists are read before the output stream is opened, so a failing read never
            // reaches openOutputStream.
            val dao = (context.applicationContext as DogaGunluguApp).database.mapDao()
            onProgress("Veriler okunuyor...")
            val markers = dao.getAllMarkersOnce()
            val routes = dao.getAllRoutesOnce()
            val categories = dao.getAllCategoriesOnce()
            val areas = dao.getAllAreasOnce()
            // openOutputStream returns null when the provider cannot open the uri; that case
            // becomes an exception for the caller instead of an empty summary.
            val out = context.contentResolver.openOutputStream(uri)
                ?: throw IllegalStateException("Dosya oluşturulamadı")
            // writeArchive leaves the stream open, so use closes it here, both after the ZIP is
            // finished and flushed and when writing throws.
            out.use {
                writeArchive(context, it, true, "Tam yedek", markers, routes, categories, onProgress, areas)
            }
        }

    /** Bir not ve bağlı kütüphane notları; not yoksa null. */
    suspend fun exportNotePackage(context: Context, markerId: Int): File? {
        val dao = (context.applicationContext as DogaGunluguApp).database.mapDao()
        // The requested note always comes first in the list, and its title also names the package
        // file.
        val marker = dao.getMarker(markerId) ?: return null
        val markers = mutableListOf(marker)
        // Each linked library note is added once, checked by id, and a link whose target row no
        // longer exists is skipped; links of those library notes are not followed further.
        dao.getLinksForNote(markerId).forEach { link ->
            dao.getMarker(link.libraryNoteId)?.let { if (markers.none { m -> m.id == it.id }) markers.add(it) }
        }
        // A note package carries no routes; writePackage adds the note categories and their
        // parents.
        return writePackage(context, marker.title, markers, emptyList())
    }

    /**
     * The qualified name calls the top-level exportRoutePackage of this package; an unqualified
     * call here would resolve to this member and recurse without end.
     */
    suspend fun exportRoutePackage(context: Context, routeId: Int): File? =
        com.lormevik.dogagunlugu.backup.exportRoutePackage(context, routeId)

    /**
     * Same qualified call, here for the top-level exportAreaPackage.
     */
    suspend fun exportAreaPackage(context: Context, areaId: Int): File? =
        com.lormevik.dogagunlugu.backup.exportAreaPackage(context, areaId)

    /** Kategori ve alt dallarındaki notlar (bağlı kütüphane notlarıyla); kategori yoksa null. */
    suspend fun exportCategoryPackage(context: Context, categoryId: Int): File? {
        val dao = (context.applicationContext as DogaGunluguApp).database.mapDao()
        val all = dao.getAllCategoriesOnce()
        // Looked up in the full category list, which categoryWithDescendants then walks as well.
        val category = all.firstOrNull { it.id == categoryId } ?: return null
        val ids = categoryWithDescendants(categoryId, all)
        val allMarkers = dao.getAllMarkersOnce()
        // Keeps notes whose categoryId is in ids; a note with a null categoryId never matches.
        val markers = allMarkers.filter { it.categoryId in ids }.toMutableList()
        val noteIds = markers.map { it.id }.toSet()
        // Only links that start from the selected notes are followed. A library note is added only
        // if it is not already among the selected notes, so no note is written twice.
        val linked = dao.getAllLinksOnce().filter { it.noteId in noteIds }.map { it.libraryNoteId }.toSet()
        allMarkers.filter { it.id in linked && it.id !in noteIds }.forEach { markers.add(it) }
        // The selected category tree is passed in explicitly, so subcategories that hold no notes
        // are written too.
        return writePackage(context, category.name, markers, emptyList(), all.filter { it.id in ids })
    }

    /**
     * Bir `.doga` paketini paylaşım klasörüne (cache/share) yazar. Notların kategorileri üst
     * kategorileriyle birlikte pakete girer.
     */
    suspend fun writePackage(
        context: Context,
        title: String,
        markers: List<MarkerEntity>,
        routes: List<RouteEntity>,
        categories: List<CategoryEntity> = emptyList(),
    ): File? = withContext(Dispatchers.IO) {
        // Every category in the database, keyed by id, so that parent chains can be climbed for
        // notes whose categories were not passed in.
        val dao = (context.applicationContext as DogaGunluguApp).database.mapDao()
        val all = dao.getAllCategoriesOnce().associateBy { it.id }
        // LinkedHashMap keeps the passed categories first and in their given order, and it drops
        // duplicates by id.
        val cats = LinkedHashMap<Int, CategoryEntity>()
        categories.forEach { cats[it.id] = it }
        for (m in markers) {
            var cur = m.categoryId?.let { all[it] }
            var guard = 0
            // Climbs from a note's category towards the root. It stops at the first category
            // already in cats, at a missing parent, or after 20 steps, which bounds a parentId
            // cycle. Example: a note in C, with C's parent B and B's parent A, and nothing
            // collected yet, adds C, B and A; a second note in B stops at once. Because of this
            // stop, notes inside an explicitly passed tree never add that tree's own parents.
            while (cur != null && guard < 20 && !cats.containsKey(cur.id)) {
                cats[cur.id] = cur
                cur = cur.parentId?.let { all[it] }
                guard++
            }
        }
        val outDir = File(context.cacheDir, "share").apply { mkdirs() }
        // Every earlier file in cache/share is deleted first, including .gpx files written there
        // by GpxExporter, so only the newest shared file remains.
        outDir.listFiles()?.forEach { it.delete() }
        // Removes each run of characters other than letters, digits, underscore, space and hyphen,
        // trims, turns spaces into underscores, falls back to paket when nothing is left, and cuts
        // to 60 characters. Example: "Kuş: Gözlem #3" becomes "Kuş_Gözlem_3".
        val safe = title.replace(Regex("[^\\p{L}\\p{N}_ -]+"), "")
            .trim().replace(' ', '_').ifEmpty { "paket" }.take(60)
        val file = File(outDir, "$safe.doga")
        // writePackage never reports progress and never writes areas; fullBackup false makes the
        // archive carry sender data instead of settings.
        file.outputStream().use { out ->
            writeArchive(context, out, false, title, markers, routes, cats.values.toList(), {}, emptyList())
        }
        file
    }

    /**
     * ZIP'i yazar: data.json, notların medyaları ve profil/gönderen fotoğrafları. Akışı kapatmaz.
     * Bulunamayan medya dosyaları atlanır ve özetteki missingMedia'da sayılır.
     */
    suspend fun writeArchive(
        context: Context,
        out: OutputStream,
        fullBackup: Boolean,
        title: String,
        markers: List<MarkerEntity>,
        routes: List<RouteEntity>,
        categories: List<CategoryEntity>,
        onProgress: (String) -> Unit,
        areas: List<AreaEntity>,
    ): BackupSummary = withContext(Dispatchers.IO) {
        val dao = (context.applicationContext as DogaGunluguApp).database.mapDao()
        onProgress("Veriler hazırlanıyor...")
        // Maps from local id to uuid cover the whole database plus the passed rows. With Map plus
        // Map the right-hand entry wins, so a passed entity's uuid overrides the stored one, and
        // references can still point at rows outside this archive.
        val uuidById = dao.getAllMarkersOnce().associate { it.id to it.uuid } +
            markers.associate { it.id to it.uuid }
        val routeUuidById = dao.getAllRoutesOnce().associate { it.id to it.uuid } +
            routes.associate { it.id to it.uuid }
        val catUuidById = dao.getAllCategoriesOnce().associate { it.id to it.uuid } +
            categories.associate { it.id to it.uuid }
        // Maps each noteId to its libraryNoteIds, for all links in the database; each marker below
        // picks only its own links.
        val links = dao.getAllLinksOnce().groupBy({ it.noteId }, { it.libraryNoteId })

        val root = JSONObject()
        root.put("isFullBackup", fullBackup)
        root.put("title", title)
        root.put("exportedAt", System.currentTimeMillis())
        // A full backup carries the exportable settings; a package carries the sender's install id
        // and display name instead, never both.
        if (fullBackup) {
            root.put("settings", JSONObject(SettingsRepository.exportableSettings()))
        } else {
            root.put("senderId", SettingsRepository.installId())
            root.put("senderName", SettingsRepository.displayName())
        }
        // putOpt skips a null value, so parentUuid is absent for a category with no parent and for
        // a parent id that has no entry in catUuidById.
        root.put("categories", JSONArray().apply {
            categories.forEach { c ->
                put(JSONObject().put("uuid", c.uuid).put("name", c.name).put("icon", c.icon)
                    .putOpt("parentUuid", c.parentId?.let { catUuidById[it] }))
            }
        })
        // Total number of route points across all routes, reported in the summary.
        var points = 0
        root.put("routes", JSONArray().apply {
            for (r in routes) {
                val pts = JSONArray()
                // Points come in ascending timestamp order, so the last one is the latest.
                val list = dao.getPointsForRoute(r.id)
                list.forEach { p ->
                    pts.put(JSONObject().put("lat", p.latitude).put("lng", p.longitude)
                        .put("alt", p.altitude).put("ts", p.timestamp))
                }
                points += pts.length()
                // A route with a null endTime gets its last point's timestamp, or its startTime
                // when it has no points. Example: endTime null with points at 1000 and 5000 gives
                // 5000. Float statistics are widened to Double for JSON.
                put(JSONObject().put("uuid", r.uuid).put("name", r.name)
                    .put("startTime", r.startTime).put("endTime", r.endTime ?: list.lastOrNull()?.timestamp ?: r.startTime)
                    .put("distance", r.totalDistanceMeters.toDouble()).put("gain", r.elevationGain.toDouble())
                    .put("loss", r.elevationLoss.toDouble()).put("points", pts)
                    .putOpt("authorId", r.authorId).putOpt("authorName", r.authorName)
                    .putOpt("importedAt", r.importedAt).putOpt("weatherJson", r.weatherJson)
                    .put("kind", r.kind))
            }
        })
        // Medya: kayıt adı → diskteki dosya (her dosya bir kez).
        val media = LinkedHashMap<String, File>()
        // Counts media references that cannot be resolved. A missing name is never added to media,
        // so it is counted again on each reference.
        var missing = 0
        root.put("markers", JSONArray().apply {
            for (m in markers) {
                val names = JSONArray()
                // The marker lists every entry name, even one whose file is missing or was already
                // added for an earlier marker; the file itself is stored only once under that
                // name.
                for (entry in m.mediaList()) {
                    val name = MediaStorage.entryName(entry)
                    names.put(name)
                    if (media.containsKey(name)) continue
                    val f = MediaStorage.resolve(context, entry)
                    if (f != null) media[name] = f else missing++
                }
                // Optional keys with null values are left out by putOpt. linkedUuids drops links
                // whose target id has no uuid.
                put(JSONObject().put("uuid", m.uuid).put("title", m.title).put("note", m.note)
                    .put("lat", m.latitude).put("lng", m.longitude).put("icon", m.iconType)
                    .put("timestamp", m.timestamp)
                    .putOpt("routeUuid", m.routeId?.let { routeUuidById[it] })
                    .putOpt("altitude", m.altitude)
                    .putOpt("categoryUuid", m.categoryId?.let { catUuidById[it] })
                    .put("hasLocation", m.hasLocation)
                    .put("linkedUuids", JSONArray((links[m.id] ?: emptyList()).mapNotNull { uuidById[it] }))
                    .put("media", names)
                    .putOpt("authorId", m.authorId).putOpt("authorName", m.authorName)
                    .putOpt("importedAt", m.importedAt).putOpt("weatherJson", m.weatherJson)
                    .put("proximityAlert", m.proximityAlert).put("seasonMonths", m.seasonMonths))
            }
        })
        // Areas appear only when the caller passes them; exportFull passes every area, and
        // writePackage passes none.
        root.put("areas", JSONArray().apply {
            areas.forEach { a ->
                put(JSONObject().put("uuid", a.uuid).put("name", a.name).put("color", a.color)
                    .put("points", a.points).put("alertMode", a.alertMode).put("createdAt", a.createdAt))
            }
        })

        // A 256 KiB buffer sits on the output, and each file copy below uses the same block size.
        val zip = ZipOutputStream(BufferedOutputStream(out, 262144))
        // Stores one file under the given entry name. Its input is closed even if the copy fails,
        // but the exception still aborts the whole archive.
        fun addFile(name: String, f: File) {
            zip.putNextEntry(ZipEntry(name))
            f.inputStream().use { it.copyTo(zip, 262144) }
            zip.closeEntry()
        }
        // data.json is written before any media, so it is always the first entry of the archive.
        zip.putNextEntry(ZipEntry("data.json"))
        zip.write(root.toString().toByteArray(Charsets.UTF_8))
        zip.closeEntry()
        // Example with 25 media files: progress is reported at 10, 20 and 25.
        var written = 0
        for ((name, f) in media) {
            addFile("media/$name", f)
            written++
            if (written % 10 == 0 || written == media.size) onProgress("Medyalar ekleniyor... ($written/${media.size})")
        }
        // A full backup stores the profile picture and every .jpg file directly inside
        // filesDir/authors. A package stores only the profile picture, under sender/.
        val avatar = SettingsRepository.avatarFile(context)
        if (fullBackup) {
            if (avatar.exists()) addFile("profile/avatar.jpg", avatar)
            File(context.filesDir, "authors").listFiles()?.forEach {
                if (it.isFile && it.name.endsWith(".jpg")) addFile("authors/${it.name}", it)
            }
        } else if (avatar.exists()) {
            addFile("sender/avatar.jpg", avatar)
        }
        // finish writes the ZIP central directory without closing out, and flush pushes the
        // buffered bytes through. Without the flush, the end of the archive could stay in the
        // BufferedOutputStream when the caller closes out.
        zip.finish()
        zip.flush()
        // written counts the media files stored, not references to them; missing counts the
        // references that could not be resolved.
        BackupSummary(markers.size, routes.size, points, written, missing)
    }

    /** data.json'u içe aktarma planına çevirir. */
    fun parseData(file: File): ImportPlan = parseData(JSONObject(file.readText(Charsets.UTF_8)))

    /** Aynı biçimdeki bir kök nesne (eşitlemede sunucudan gelen kayıtlar da bu biçimdedir). */
    fun parseData(root: JSONObject): ImportPlan {
        // The settings object is read as a flat map of strings; when settings is absent the map is
        // empty.
        val settings = root.optJSONObject("settings")?.let { s ->
            s.keys().asSequence().associateWith { s.getString(it) }
        } ?: emptyMap()
        // Fields read with get... are required and throw JSONException when absent, so a single
        // bad record fails the whole plan; opt... fields fall back to the defaults shown. The
        // arguments are positional, so their order must match the constructors of PCategory,
        // PRoute, PMarker, PPoint and PArea.
        return ImportPlan(
            isFullBackup = root.optBoolean("isFullBackup", false),
            title = root.optString("title", ""),
            settings = settings,
            categories = root.objects("categories").map { c ->
                PCategory(c.getString("uuid"), c.getString("name"), c.optString("icon", "📁"), c.str("parentUuid"))
            },
            routes = root.objects("routes").map { r ->
                PRoute(
                    r.getString("uuid"), r.getString("name"), r.getLong("startTime"), r.getLong("endTime"),
                    r.optDouble("distance", 0.0).toFloat(), r.optDouble("gain", 0.0).toFloat(),
                    r.optDouble("loss", 0.0).toFloat(),
                    r.objects("points").map { p -> PPoint(p.getDouble("lat"), p.getDouble("lng"), p.optDouble("alt", 0.0), p.getLong("ts")) },
                    r.str("authorId"), r.str("authorName"), r.long("importedAt"), r.str("weatherJson"), r.optInt("kind", 0),
                )
            },
            markers = root.objects("markers").map { m ->
                PMarker(
                    m.getString("uuid"), m.getString("title"), m.optString("note", ""),
                    m.getDouble("lat"), m.getDouble("lng"), m.optString("icon", ""),
                    m.getLong("timestamp"), m.str("routeUuid"),
                    if (m.isNull("altitude")) null else m.getDouble("altitude"),
                    m.str("categoryUuid"), m.optBoolean("hasLocation", true),
                    m.strings("linkedUuids"), m.strings("media"),
                    m.str("authorId"), m.str("authorName"), m.long("importedAt"), m.str("weatherJson"),
                    m.optBoolean("proximityAlert", false), m.optInt("seasonMonths", 0),
                )
            },
            senderId = root.str("senderId"),
            senderName = root.str("senderName"),
            exportedAt = root.long("exportedAt"),
            areas = root.objects("areas").map { a ->
                PArea(a.getString("uuid"), a.getString("name"), a.getInt("color"), a.getString("points"),
                    a.optInt("alertMode", 0), a.optLong("createdAt", 0L))
            },
        )
    }

    /**
     * A missing key, or one that holds no array, gives an empty list; an element that is not an
     * object throws.
     */
    private fun JSONObject.objects(key: String): List<JSONObject> =
        optJSONArray(key)?.let { arr -> List(arr.length()) { arr.getJSONObject(it) } } ?: emptyList()

    private fun JSONObject.strings(key: String): List<String> =
        optJSONArray(key)?.let { arr -> List(arr.length()) { arr.getString(it) } } ?: emptyList()

    /**
     * isNull is true both for an absent key and for an explicit JSON null, so both read as null.
     */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)

    /**
     * Same rule as str, for Long values; a present value that is not a number throws.
     */
    private fun JSONObject.long(key: String): Long? = if (isNull(key)) null else getLong(key)
}
