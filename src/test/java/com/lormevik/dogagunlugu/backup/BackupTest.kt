/*
 * Exercises the backup round trip: data seeded through the DAO is exported, either as a full zip
 * written through a content URI or as a .doga package for one note, route, category or area. It is
 * then read back by calling prepareImport for a preview and applyImportBlock to write it. Each
 * test starts from freshInstall with the user name set to Ayşe, and that name later appears as the
 * sender and author of imported records. seed returns the generated row ids under fixed keys, so a
 * test can choose what to export. The full-backup test runs inside offMain because its restore
 * needs the main looper to be pumped while the work runs on another thread.
 */
package com.lormevik.dogagunlugu.backup

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.data.AreaEntity
import com.lormevik.dogagunlugu.data.CategoryEntity
import com.lormevik.dogagunlugu.data.ConflictStrategy
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.freshInstall
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Full backups and .doga packages, written by the app and read back by its own import. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so each use goes through the database the application
     * object holds at that moment.
     */
    private val dao get() = (context as DogaGunluguApp).database.mapDao()

    @Before
    fun setUp() {
        freshInstall(context)
        // The packages test expects this name back as senderName and authorName after an import.
        SettingsRepository.setUserName("Ayşe")
    }

    /** A category tree, a route with points and a note on it with a photo, a linked library note, an area. */
    private suspend fun seed(): Map<String, Int> {
        // The child category below hangs under this one, so a category export of the parent must
        // carry both to rebuild the path "Kuşlar › Yırtıcılar".
        val parent = dao.insertCategory(CategoryEntity(name = "Kuşlar", icon = "🐦")).toInt()
        val child = dao.insertCategory(CategoryEntity(name = "Yırtıcılar", parentId = parent)).toInt()
        val route = dao.insertPlannedRoute(
            RouteEntity(name = "Vadi turu", startTime = 1_000, endTime = 9_000, totalDistanceMeters = 1_250f),
            listOf(RoutePointEntity(routeId = 0, latitude = 41.0, longitude = 29.0, altitude = 100.0, timestamp = 1_000),
                RoutePointEntity(routeId = 0, latitude = 41.01, longitude = 29.0, altitude = 120.0, timestamp = 9_000)),
        ).toInt()
        // Only the first of the note's two media names is written to the media directory;
        // kayip.m4a stays absent, which the full export reports as missingMedia = 1.
        File(MediaStorage.mediaDir(context), "doga_1_2_kartal.jpg").writeText("jpeg")
        // This library note has no location, so tests pick the other note with single {
        // it.hasLocation }.
        val library = dao.insertMarker(MarkerEntity(title = "Kartal türü", note = "Kitap", latitude = 0.0, longitude = 0.0,
            iconType = "book", hasLocation = false)).toInt()
        // The altitude, weather JSON and seasonMonths values are compared after the full restore
        // to show that these columns survive the round trip.
        val note = dao.insertMarker(MarkerEntity(title = "Kartal", note = "Yuvada", latitude = 41.0, longitude = 29.0,
            iconType = "bird", mediaUris = "doga_1_2_kartal.jpg,kayip.m4a", routeId = route, categoryId = child,
            altitude = 110.0, weatherJson = "{\"t\":12}", seasonMonths = 96)).toInt()
        // This link is why every note-bearing package counts 2 notes: the linked library note
        // travels with the note.
        dao.setLinks(note, listOf(library))
        val area = dao.insertArea(AreaEntity(name = "Göl", color = 7, points = "41.0,29.0;41.1,29.0;41.1,29.1")).toInt()
        return mapOf("parent" to parent, "child" to child, "route" to route, "library" to library, "note" to note, "area" to area)
    }

    /**
     * The preview is made first and then handed to the apply step, with empty lambdas for the
     * callbacks. Both results are returned so a test can compare what was announced with what was
     * written.
     */
    private suspend fun import(file: File, strategy: ConflictStrategy): Pair<ImportPreview, ImportSummary> {
        val preview = prepareImport(context, {}, Uri.fromFile(file))
        return preview to applyImportBlock(context, preview, {}, strategy)
    }

    /**
     * Copies an exported file into filesDir/kept under the same name, so the test holds its own
     * copy to import from; overwrite = true replaces a copy left with that name.
     */
    private fun keep(file: File): File = file.copyTo(File(context.filesDir, "kept/${file.name}"), overwrite = true)

    /** A full restore applies its settings on the main thread: run off it while the main looper turns. */
    private fun offMain(block: suspend () -> Unit) {
        // The block runs on the IO dispatcher so that the test thread stays free to drive the main
        // looper.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // Under Robolectric, work posted to the main looper only runs when the looper is idled.
        // The loop idles it every 2 ms until the job finishes, so a restore that waits on the main
        // thread can complete.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2) }
        // The job is already done here; awaiting it rethrows any exception from the block, so the
        // test fails instead of passing silently.
        runBlocking { job.await() }
    }

    @Test
    fun fullBackupIsWrittenAndRestoredIntoAnEmptyDatabase() = offMain {
        seed()
        // The file the user picks in the system's "create document" picker.
        val zip = File(context.filesDir, "yedek.zip")
        // A content URI like the one the document picker returns; nothing on disk has this name.
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/yedek.zip")
        // The shadow resolver maps the content URI to the local yedek.zip, so whatever exportFull
        // writes to the URI ends up in that file.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(picked) { zip.outputStream() }
        val summary = BackupManager.exportFull(context, picked) {}
        // Two notes (the located note and the library note), one route with two points, one photo
        // found and the missing kayip.m4a counted apart.
        assertEquals(BackupSummary(notes = 2, routes = 1, points = 2, mediaFiles = 1, missingMedia = 1), summary)

        // Both the rows and the media files are removed, so everything checked below can only have
        // come from the zip.
        dao.wipeAll()
        MediaStorage.mediaDir(context).deleteRecursively()
        val (preview, done) = import(zip, ConflictStrategy.SKIP)
        assertTrue(preview.isFullBackup)
        // Notes, routes, areas and media files as the preview counts them before anything is
        // written.
        assertEquals(listOf(2, 1, 1, 1), listOf(preview.noteCount, preview.routeCount, preview.areaCount, preview.mediaFiles))
        assertEquals(ImportSummary(2, 0, 0, 1, 0, 0, 1, true), done)

        val route = dao.getAllRoutesOnce().single()
        assertEquals(listOf("Vadi turu", 1_250f, 9_000L), listOf(route.name, route.totalDistanceMeters, route.endTime))
        assertEquals(listOf(100.0, 120.0), dao.getPointsForRoute(route.id).map { it.altitude })
        val note = dao.getAllMarkersOnce().single { it.hasLocation }
        // The authorId is expected to stay null: a full restore of one's own data is not credited
        // to a sender.
        assertEquals(listOf("Yuvada", route.id, 110.0, "{\"t\":12}", 96, null),
            listOf(note.note, note.routeId, note.altitude, note.weatherJson, note.seasonMonths, note.authorId))
        assertEquals("Yırtıcılar", dao.getAllCategoriesOnce().single { it.id == note.categoryId }.name)
        // The note-to-library link is rebuilt on the new ids: the linked id resolves to the note
        // titled "Kartal türü".
        assertEquals(listOf("Kartal türü"), dao.getLinksForNote(note.id).map { dao.getMarker(it.libraryNoteId)!!.title })
        assertEquals("Göl", dao.getAllAreasOnce().single().name)
        assertEquals("jpeg", File(MediaStorage.mediaDir(context), "doga_1_2_kartal.jpg").readText())
        // The user name read back after the restore's settings step has run on the main looper.
        assertEquals("Ayşe", SettingsRepository.userName.value)
    }

    @Test
    fun eachPackageKindIsImportedIntoAnEmptyDatabaseWithItsSender() = runBlocking {
        val ids = seed()
        val packages = listOf(
            keep(BackupManager.exportNotePackage(context, ids.getValue("note"))!!),
            keep(BackupManager.exportRoutePackage(context, ids.getValue("route"))!!),
            keep(BackupManager.exportCategoryPackage(context, ids.getValue("parent"))!!),
            keep(BackupManager.exportAreaPackage(context, ids.getValue("area"))!!),
        )
        // File names come from the exported record's title, with the space in "Vadi turu" turned
        // into an underscore and Turkish letters kept.
        assertEquals(listOf("Kartal.doga", "Vadi_turu.doga", "Kuşlar.doga", "Göl.doga"), packages.map { it.name })
        // An id with no row gives null instead of a file.
        assertNull(BackupManager.exportNotePackage(context, 999))

        // Opened on a friend's phone.
        SettingsRepository.importSettings(mapOf("installId" to "arkadas"))
        // Each package is imported into an emptied database and media directory, so conflicts are
        // 0 and every record counts as added.
        val counts = packages.map { file ->
            dao.wipeAll()
            MediaStorage.mediaDir(context).deleteRecursively()
            val (p, s) = import(file, ConflictStrategy.SKIP)
            assertEquals("Ayşe", p.senderName)
            listOf(p.noteCount, p.routeCount, p.areaCount, p.mediaFiles, p.conflicts, s.notesAdded, s.routesAdded)
        }
        // Each row lists noteCount, routeCount, areaCount, mediaFiles, conflicts, notesAdded and
        // routesAdded for one package, in export order; the area package has no notes and no
        // media.
        assertEquals(listOf(
            listOf(2, 0, 0, 1, 0, 2, 0),   // the note and its library note
            listOf(2, 1, 0, 1, 0, 2, 1),   // the route, its note, the note's library note
            listOf(2, 0, 0, 1, 0, 2, 0),   // the category's note and its library note
            listOf(0, 0, 1, 0, 0, 0, 0),
        ), counts)
        // The last import (the area) is in the database; the note from the category package before it kept its origin.
        assertEquals("Göl", dao.getAllAreasOnce().single().name)
        // The category package is imported again on its own so that the author and category fields
        // of its note can be inspected.
        dao.wipeAll()
        import(packages[2], ConflictStrategy.SKIP)
        val note = dao.getAllMarkersOnce().single { it.hasLocation }
        // The imported note is credited to the sender by name, and its category keeps its parent,
        // so the path is rebuilt from both levels.
        assertEquals(listOf("Ayşe", "Kuşlar › Yırtıcılar"), listOf(note.authorName,
            com.lormevik.dogagunlugu.data.categoryPath(note.categoryId, dao.getAllCategoriesOnce())))
        assertTrue(note.importedAt != null)
        // The photo is restored into the media directory under its exported name.
        assertTrue(File(MediaStorage.mediaDir(context), "doga_1_2_kartal.jpg").exists())

        // A zip without data.json, and a file that is no zip at all, are refused.
        val foreign = File(context.filesDir, "baska.zip")
        // A valid zip that lacks data.json.
        ZipOutputStream(foreign.outputStream()).use { it.putNextEntry(ZipEntry("readme.txt")); it.write(1) }
        // A file with the .doga extension whose content is not a zip at all.
        val damaged = File(context.filesDir, "bozuk.doga").apply { writeText("not a zip") }
        for (f in listOf(foreign, damaged)) {
            // runCatching captures the refusal, so the message can be compared directly.
            val e = runCatching { prepareImport(context, {}, Uri.fromFile(f)) }.exceptionOrNull()
            assertEquals("Bu bir Doğa Günlüğü yedeği veya paketi değil", e?.message)
        }
        // No import_staging directory is left in the cache directory once the imports and refusals
        // above have finished.
        assertFalse(File(context.cacheDir, "import_staging").exists())
    }

    @Test
    fun aRouteThatIsAlreadyThereIsOverwrittenCopiedOrSkipped() = runBlocking {
        val ids = seed()
        // The package is exported before the rename, so it still holds the old name and every
        // later import meets a changed local copy.
        val pkg = keep(BackupManager.exportRoutePackage(context, ids.getValue("route"))!!)
        dao.renameRoute(ids.getValue("route"), "Değişti")

        val (p, over) = import(pkg, ConflictStrategy.OVERWRITE)
        // Three conflicts: the route, its note and the note's linked library note all already
        // exist on this phone.
        assertEquals(3, p.conflicts)
        // Overwrite updates the two notes and the route in place and adds nothing.
        assertEquals(listOf(0, 2, 0, 1), listOf(over.notesAdded, over.notesUpdated, over.routesAdded, over.routesUpdated))
        // The local rename is replaced by the packaged name.
        assertEquals(listOf("Vadi turu"), dao.getAllRoutesOnce().map { it.name })
        // The route still has two points after the overwrite, not four.
        assertEquals(2, dao.getPointsForRoute(ids.getValue("route")).size)

        val (_, copy) = import(pkg, ConflictStrategy.COPY)
        // Copy adds new rows next to the existing ones: two notes and one route.
        assertEquals(listOf(2, 1), listOf(copy.notesAdded, copy.routesAdded))
        assertEquals(setOf("Vadi turu", "Vadi turu (kopya)"), dao.getAllRoutesOnce().map { it.name }.toSet())
        val copied = dao.getAllRoutesOnce().single { it.name.endsWith("(kopya)") }
        // The copied route carries a copied note rather than the original one, and the copy's
        // title is suffixed the same way.
        assertEquals(listOf("Kartal (kopya)"), dao.getMarkersForRoute(copied.id).map { it.title })

        val (_, skip) = import(pkg, ConflictStrategy.SKIP)
        // Skip adds nothing; both notes and the route are counted as skipped, even with the copies
        // present.
        assertEquals(listOf(0, 2, 0, 1), listOf(skip.notesAdded, skip.notesSkipped, skip.routesAdded, skip.routesSkipped))
        assertEquals(2, dao.getAllRoutesOnce().size)
        // Four markers: the two originals plus the two copies from the Copy import.
        assertEquals(4, dao.getAllMarkersOnce().size)
    }
}
