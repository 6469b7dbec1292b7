/*
 * Builds a schema-version-1 database file by hand with plain SQLite, opens it through the app's
 * database so its migrations run, and checks what the old rows become. It then checks that tables
 * added by later versions accept rows and that a local change reaches the sync outbox. The @After
 * step closes the database and clears AppDatabase's static INSTANCE by reflection, so other tests
 * do not reuse this migrated database.
 */
package com.lormevik.dogagunlugu.data

import android.database.sqlite.SQLiteDatabase
import com.lormevik.dogagunlugu.DogaGunluguApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An install still on schema version 1 opens through the app's builder and keeps its records. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app get() = RuntimeEnvironment.getApplication() as DogaGunluguApp

    @After
    fun closeDatabase() {
        app.database.close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun version1DatabaseMigratesToVersion5WithItsData() = runBlocking {
        // The version-1 tables: what MIGRATION_1_2 onwards add is not there yet.
        val file = app.getDatabasePath("doga_gunlugu_db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE `markers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `note` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `iconType` TEXT NOT NULL, `mediaUris` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE `routes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER, `totalDistanceMeters` REAL NOT NULL)")
            old.execSQL("CREATE TABLE `route_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `routeId` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            old.execSQL("INSERT INTO room_master_table (id, identity_hash) VALUES (42, 'v1')")
            old.execSQL("INSERT INTO markers (title, note, latitude, longitude, iconType, mediaUris, timestamp) VALUES ('Eski not', 'Şelale', 40.5, 30.5, 'water', 'a.jpg', 500)")
            // Three routes: one left open with two points, one open with no points, and one
            // already finished at 900.
            old.execSQL("INSERT INTO routes (id, name, startTime, endTime, totalDistanceMeters) VALUES (1, 'Yarım kalan', 1000, NULL, 850.0)")
            old.execSQL("INSERT INTO routes (id, name, startTime, endTime, totalDistanceMeters) VALUES (2, 'Noktasız', 3000, NULL, 0.0)")
            old.execSQL("INSERT INTO routes (id, name, startTime, endTime, totalDistanceMeters) VALUES (3, 'Biten', 100, 900, 10.0)")
            old.execSQL("INSERT INTO route_points (routeId, latitude, longitude, altitude, timestamp) VALUES (1, 40.5, 30.5, 10.0, 1200), (1, 40.6, 30.6, 12.0, 1500)")
            // This sets SQLite's user_version, the schema version Room reads when choosing which
            // migrations to run.
            old.version = 1
        }

        // The first access of app.database opens the file and runs the migrations.
        val db = app.database
        val dao = db.mapDao()

        val note = dao.getAllMarkersOnce().single()
        assertEquals(listOf("Eski not", "Şelale", "a.jpg"), listOf(note.title, note.note, note.mediaUris))
        // The columns added after version 1 take these values for the old note: located, no
        // proximity alert, no season months, no route.
        assertTrue(note.hasLocation && !note.proximityAlert && note.seasonMonths == 0 && note.routeId == null)
        // The old note receives a 32-character lowercase hex uuid.
        assertTrue(note.uuid.matches(Regex("[0-9a-f]{32}")))

        // Open routes got an end time: their last point, else their start.
        val routes = dao.getAllRoutesOnce().associateBy { it.id }
        // Route 1 ends at its last point's time, 1500. Route 2 has no points and ends at its
        // start, 3000. Route 3 keeps its own end time, 900.
        assertEquals(mapOf(1 to 1500L, 2 to 3000L, 3 to 900L), routes.mapValues { it.value.endTime })
        assertEquals(850f, routes.getValue(1).totalDistanceMeters)
        assertTrue(routes.values.all { it.kind == ROUTE_KIND_RECORDED && it.elevationGain == 0f && it.uuid.length == 32 })
        // Each route receives its own uuid.
        assertEquals(3, routes.values.map { it.uuid }.toSet().size)
        // With every route given an end time, none is left active.
        assertNull(dao.getActiveRoute())
        assertEquals(listOf(1200L, 1500L), dao.getPointsForRoute(1).map { it.timestamp })

        // Tables added by later versions take rows, and local changes reach the sync outbox.
        val cat = dao.insertCategory(CategoryEntity(name = "Su")).toInt()
        dao.updateMarker(note.copy(categoryId = cat))
        // A copy with id 0 and a new uuid inserts a second row to link to.
        dao.setLinks(note.id, listOf(dao.insertMarker(note.copy(id = 0, uuid = "lib", title = "Kütüphane")).toInt()))
        dao.upsertWeatherHours(listOf(WeatherHourEntity("c", 0, 0.0, 0.0, null, null, null, null, null, null, null, null, null, null, null, false, 1)))
        dao.insertArea(AreaEntity(name = "Vadi", color = 0, points = "", alertMode = AREA_ALERT_ENTER))
        assertEquals(cat, dao.getMarker(note.id)?.categoryId)
        assertEquals(1, dao.getLinksForNote(note.id).size)
        assertEquals(1, dao.countAllWeather())
        assertEquals(listOf("Vadi"), dao.getAlertAreas().map { it.name })
        // The category update of the old note is queued as one outbox row for its uuid.
        db.openHelper.writableDatabase.query("SELECT COUNT(*) FROM sync_outbox WHERE entity = 'note' AND uuid = ?", arrayOf(note.uuid)).use { c ->
            c.moveToFirst(); assertEquals(1, c.getInt(0))
        }
    }
}
