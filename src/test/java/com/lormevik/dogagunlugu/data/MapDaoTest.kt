/*
 * Checks MapDao against the database the application itself builds. The tests cover recording and
 * finishing routes; notes with categories, links, proximity alerts and sync outbox rows; cached
 * weather hours and points of interest; applying one ImportPlan twice; and area alert modes seen
 * through a live Flow. outbox reads the raw sync_outbox table through the open helper and returns
 * "entity:op" strings for one uuid. After each test the database is closed and AppDatabase's
 * static INSTANCE is cleared by reflection, so the next test opens a new database with its own
 * application.
 */
package com.lormevik.dogagunlugu.data

import com.lormevik.dogagunlugu.DogaGunluguApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The jobs the data layer serves, through the database the app itself opens. */
@RunWith(RobolectricTestRunner::class)
class MapDaoTest {
    private val app get() = RuntimeEnvironment.getApplication() as DogaGunluguApp
    private val db get() = app.database
    private val dao get() = db.mapDao()

    @After
    fun closeDatabase() {
        // The singleton outlives Robolectric's per-test application; drop it with the test's files.
        db.close()
        // INSTANCE is read as a static field, so the field is set with a null receiver; without
        // this, the next test would be handed the closed database.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    private fun outbox(uuid: String): List<String> =
        db.openHelper.writableDatabase.query("SELECT entity || ':' || op FROM sync_outbox WHERE uuid = ?", arrayOf(uuid)).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }

    @Test
    fun recordedRouteIsTrackedFinishedAndReadBack() = runBlocking {
        // A route left open by a crash, the one being recorded, and a planned route.
        val stale = dao.insertRoute(RouteEntity(name = "Yarım kalan", startTime = 1_000)).toInt()
        val cur = dao.insertRoute(RouteEntity(name = "Sabah yürüyüşü", startTime = 2_000)).toInt()
        // The points carry routeId 99 on purpose; the check further down shows they are stored
        // under the new planned route's id.
        val planned = dao.insertPlannedRoute(
            RouteEntity(name = "Plan", startTime = 5, endTime = 5, kind = ROUTE_KIND_PLANNED),
            listOf(RoutePointEntity(routeId = 99, latitude = 41.0, longitude = 29.0, altitude = 0.0, timestamp = 5),
                RoutePointEntity(routeId = 99, latitude = 41.1, longitude = 29.1, altitude = 0.0, timestamp = 5)),
        ).toInt()

        // Only the stale route is closed, at 3000; the current route stays active, and the planned
        // route keeps its own end time of 5.
        dao.finishOtherActiveRoutes(cur, 3_000)
        assertEquals(cur, dao.getActiveRoute()?.id)
        assertEquals(cur, dao.getActiveRouteFlow().first()?.id)
        assertEquals(3_000L, dao.getRoute(stale)?.endTime)
        assertEquals(5L, dao.getRoute(planned)?.endTime)

        // The first point is the later one in time (2200) and the second is the earlier one
        // (2100). The stats passed with the second call, 120 m, +5 and −1, are what the route
        // holds afterwards.
        dao.addPointAndUpdateStats(RoutePointEntity(routeId = cur, latitude = 41.0, longitude = 29.0, altitude = 100.0, timestamp = 2_200), 0f, 0f, 0f)
        dao.addPointAndUpdateStats(RoutePointEntity(routeId = cur, latitude = 41.001, longitude = 29.0, altitude = 105.0, timestamp = 2_100), 120f, 5f, 1f)
        val r = dao.getRoute(cur)!!
        assertEquals(listOf(120f, 5f, 1f), listOf(r.totalDistanceMeters, r.elevationGain, r.elevationLoss))
        // Points come back ordered by timestamp, not by insertion order.
        assertEquals(listOf(2_100L, 2_200L), dao.getPointsForRoute(cur).map { it.timestamp })
        // The last point is the one with the latest timestamp, 2200, even though 2100 was inserted
        // after it.
        assertEquals(2_200L, dao.getLastPoint(cur)?.timestamp)
        // Two points from the recorded route and two from the planned one give 4.
        assertEquals(4, dao.getPointsForRoutesFlow(listOf(cur, planned)).first().size)
        assertTrue(dao.getPointsForRoute(planned).all { it.routeId == planned })

        dao.finishRoute(cur, 2_200)
        assertNull(dao.getActiveRoute())
        // Newest start first: 2000, then 1000, then 5.
        assertEquals(listOf("Sabah yürüyüşü", "Yarım kalan", "Plan"), dao.getAllRoutes().first().map { it.name })

        dao.deleteRouteCompletely(cur)
        assertNull(dao.getRoute(cur))
        // A complete delete also removes the route's points.
        assertTrue(dao.getPointsForRoute(cur).isEmpty())
    }

    @Test
    fun noteKeepsItsCategoryLinksAndProximityAlert() = runBlocking {
        val parent = dao.insertCategory(CategoryEntity(name = "Kuşlar")).toInt()
        val child = dao.insertCategory(CategoryEntity(name = "Serçegiller", parentId = parent)).toInt()
        val library = dao.insertMarker(MarkerEntity(title = "Serçe", note = "", latitude = 0.0, longitude = 0.0, iconType = "bird", hasLocation = false)).toInt()
        val note = MarkerEntity(title = "Bahçede serçe", note = "Sabah", latitude = 41.0, longitude = 29.0,
            iconType = "bird", mediaUris = "a.jpg,b.m4a", categoryId = child, altitude = 12.5)
        val noteId = dao.insertMarker(note).toInt()

        val read = dao.getMarker(noteId)!!
        // Every field round-trips: the row read back equals the inserted entity once its id is
        // set.
        assertEquals(note.copy(id = noteId), read)
        assertEquals("Kuşlar › Serçegiller", categoryPath(read.categoryId, dao.getAllCategoriesOnce()))
        // The insert queues exactly one upsert row for the note's uuid.
        assertEquals(listOf("note:upsert"), outbox(note.uuid))
        // Editing a note already waiting in the sync outbox.
        dao.updateMarker(read.copy(note = "Öğlen"))
        assertEquals("Öğlen", dao.getMarker(noteId)?.note)

        // Self-links and repeats are dropped.
        dao.setLinks(noteId, listOf(library, library, noteId))
        // Three requested links collapse to one: the duplicate and the link to the note itself are
        // dropped.
        assertEquals(listOf(NoteLinkEntity(noteId, library)), dao.getLinksForNote(noteId))
        assertEquals(1, dao.getAllLinks().first().size)

        assertTrue(dao.getProximityNotes().isEmpty())
        dao.setProximityAlert(noteId, true)
        assertEquals(listOf(noteId), dao.getProximityNotes().map { it.id })

        // Deleting the parent category moves its child to the top level.
        dao.deleteCategoryKeepChildren(dao.getAllCategoriesOnce().first { it.id == parent })
        assertEquals(listOf(child to null), dao.getAllCategoriesOnce().map { it.id to it.parentId })

        dao.deleteNote(library)
        // Deleting the library note also removes the link that pointed at it.
        assertTrue(dao.getAllLinksOnce().isEmpty())
        dao.deleteNote(noteId)
        assertNull(dao.getMarker(noteId))
        // Only the delete remains for this uuid; the earlier upsert row is gone.
        assertEquals(listOf("note:delete"), outbox(note.uuid))
    }

    @Test
    fun weatherHoursAndPoisAreCachedAndReadBack() = runBlocking {
        // t0 is rounded down to a whole hour: 1_700_000_000_000 / 3_600_000 truncates to 472222,
        // and multiplying back gives 1_699_999_200_000.
        val t0 = 1_700_000_000_000L / 3_600_000L * 3_600_000L
        fun hour(cell: String, t: Long, temp: Double?, fetched: Long = t0) = WeatherHourEntity(cell, t, 41.0, 29.0, temp, null, 70,
            0.2, 10, 3, 50, 1013.0, 12.0, 180, null, true, fetched)
        // Cell c1 gets three consecutive hours, one with a null temperature and the third fetched
        // at t0 + 5; cell c2 gets one hour, so cell filtering can be checked.
        dao.upsertWeatherHours(listOf(hour("c1", t0, 10.0), hour("c1", t0 + 3_600_000, null), hour("c1", t0 + 7_200_000, 12.0, t0 + 5), hour("c2", t0, 8.0)))

        // Both ends of the range are inclusive, so t0 and t0 + 1 h are returned and c2's row is
        // left out.
        assertEquals(listOf(hour("c1", t0, 10.0), hour("c1", t0 + 3_600_000, null)), dao.weatherHours("c1", t0, t0 + 3_600_000))
        assertEquals(3, dao.countWeatherHours("c1", t0, t0 + 7_200_000))
        // The newest fetch time of c1 is t0 + 5; a lower bound of t0 + 6, past every fetch time of
        // c1, yields null.
        assertEquals(t0 + 5, dao.lastWeatherFetch("c1", t0))
        assertNull(dao.lastWeatherFetch("c1", t0 + 6))
        // The same cell and hour replaces the row.
        dao.upsertWeatherHours(listOf(hour("c1", t0, 11.0)))
        assertEquals(11.0, dao.weatherHoursFlow("c1", t0, t0).first().single().temp)
        dao.deleteWeatherBefore(t0 + 3_600_000)
        // The delete removes every row before t0 + 1 h, in both cells: c1 at t0 and c2 at t0. That
        // leaves c1's two later hours.
        assertEquals(2, dao.countAllWeather())

        dao.upsertPois(listOf(PoiEntity("node/1", "spring", null, 41.0, 29.0, t0), PoiEntity("node/2", "shelter", "Kulübe", 41.1, 29.1, t0)))
        dao.upsertPois(listOf(PoiEntity("node/1", "spring", "Pınar", 41.0, 29.0, t0 + 1)))
        // The second upsert for node/1 replaces its null name with "Pınar", and node/2 is left as
        // it was.
        assertEquals(mapOf("node/1" to "Pınar", "node/2" to "Kulübe"), dao.getAllPois().first().associate { it.osmId to it.name })

        // Back-fill picks only own, located, recent notes and recorded routes without a snapshot.
        val since = 1_000_000L
        fun note(title: String, at: Long = 2_000_000, weather: String? = null, author: String? = null, located: Boolean = true) =
            MarkerEntity(title = title, note = "", latitude = 41.0, longitude = 29.0, iconType = "pin", timestamp = at,
                weatherJson = weather, authorId = author, hasLocation = located)
        // Only "bekleyen" passes. "eski" starts before since, "dolu" already has weather, "gelen"
        // has an author and "konumsuz" has no location.
        dao.insertMarkers(listOf(note("bekleyen"), note("eski", at = 10), note("dolu", weather = "{}"), note("gelen", author = "u1"), note("konumsuz", located = false)))
        assertEquals(listOf("bekleyen"), dao.notesNeedingWeather(since).map { it.title })
        fun route(name: String, start: Long = 2_000_000, weather: String? = null, author: String? = null, kind: Int = ROUTE_KIND_RECORDED) =
            RouteEntity(name = name, startTime = start, endTime = start + 1, weatherJson = weather, authorId = author, kind = kind)
        // The same filters apply to routes, and the planned route is excluded by its kind.
        dao.insertRoutes(listOf(route("bekleyen"), route("eski", start = 10), route("dolu", weather = "[]"), route("gelen", author = "u1"), route("plan", kind = ROUTE_KIND_PLANNED)))
        assertEquals(listOf("bekleyen"), dao.routesNeedingWeather(since).map { it.name })
    }

    @Test
    fun receivedPackageIsImportedOnceAndSkippedTheSecondTime() = runBlocking {
        val plan = ImportPlan(
            isFullBackup = false, title = "Paket", settings = emptyMap(),
            categories = listOf(PCategory("cat-1", "Kuşlar", "🐦", null)),
            routes = listOf(PRoute("r-1", "Vadi turu", 1_000, 5_000, 1_250f, 80f, 60f,
                listOf(PPoint(41.0, 29.0, 100.0, 1_000), PPoint(41.01, 29.0, 120.0, 5_000)))),
            markers = listOf(
                PMarker("m-1", "Kartal", "Yuvada", 41.0, 29.0, "bird", 2_000, "r-1", 110.0, "cat-1", true, listOf("m-2"), listOf("k.jpg")),
                PMarker("m-2", "Kartal türü", "", 0.0, 0.0, "book", 1_500, null, null, null, false, emptyList(), emptyList())),
            senderId = "u-ayse", senderName = "Ayşe",
        )
        val first = dao.applyImport(plan, ConflictStrategy.SKIP, "u-me")
        // Two notes and one route are added on the first apply.
        assertEquals(listOf(2, 1), listOf(first.notesAdded, first.routesAdded))

        val route = dao.getRouteByUuid("r-1")!!
        assertEquals(listOf(1_250f, 80f, 60f), listOf(route.totalDistanceMeters, route.elevationGain, route.elevationLoss))
        // Author fields come from the plan's sender, not from the local user passed as the third
        // argument.
        assertEquals(listOf("u-ayse", "Ayşe"), listOf(route.authorId, route.authorName))
        assertEquals(listOf(41.0 to 29.0, 41.01 to 29.0), dao.getPointsForRoute(route.id).map { it.latitude to it.longitude })
        val note = dao.getMarkerByUuid("m-1")!!
        assertEquals(listOf("Yuvada", "bird", "k.jpg"), listOf(note.note, note.iconType, note.mediaUris))
        // The uuid references in the plan are resolved to the local row ids created by this
        // import.
        assertEquals(route.id, note.routeId)
        assertEquals(dao.getCategoryByUuid("cat-1")?.id, note.categoryId)
        assertEquals(listOf(dao.getMarkerByUuid("m-2")!!.id), dao.getLinksForNote(note.id).map { it.libraryNoteId })
        // The sender also appears in the authors list.
        assertEquals(listOf("Ayşe"), dao.getAllAuthors().first().map { it.name })

        val again = dao.applyImport(plan, ConflictStrategy.SKIP, "u-me")
        // A second apply with SKIP adds nothing and counts both notes and the route as skipped.
        assertEquals(listOf(0, 2, 0, 1), listOf(again.notesAdded, again.notesSkipped, again.routesAdded, again.routesSkipped))
        assertEquals(2, dao.getAllMarkersOnce().size)
        // The route's points are not added a second time.
        assertEquals(2, dao.getPointsForRoute(route.id).size)
    }

    @Test
    fun areaAlertModeDecidesWhichAreasAreWatched() = runBlocking {
        // An unlimited buffer means that send never suspends the collector.
        val updates = Channel<List<AreaEntity>>(Channel.UNLIMITED)
        // Collecting on Default keeps the Flow running while the test coroutine waits on the
        // channel.
        val watcher = launch(Dispatchers.Default) { dao.getAllAreas().collect { updates.send(it) } }
        // The first emission is the empty table.
        assertTrue(withTimeout(10_000) { updates.receive() }.isEmpty())

        dao.insertArea(AreaEntity(name = "Göl", color = 1, points = "41.0,29.0;41.1,29.0;41.1,29.1"))
        val exitId = dao.insertArea(AreaEntity(name = "Kamp", color = 2, points = "", alertMode = AREA_ALERT_EXIT)).toInt()
        dao.insertArea(AreaEntity(name = "Orman", color = 3, points = "", alertMode = AREA_ALERT_ENTER))
        // The map's list follows the table without being asked again.
        val shown = withTimeout(10_000) { var l = updates.receive(); while (l.size < 3) l = updates.receive(); l }
        watcher.cancel()
        assertEquals(listOf("Göl", "Kamp", "Orman"), shown.map { it.name })
        // latLngs splits the "lat,lng;lat,lng" string into number pairs.
        assertEquals(listOf(41.0 to 29.0, 41.1 to 29.0, 41.1 to 29.1), shown.first().latLngs())

        // Göl, inserted without an alertMode, is not watched; the exit area and the enter area
        // are.
        assertEquals(setOf("Kamp", "Orman"), dao.getAlertAreas().map { it.name }.toSet())
        dao.updateArea(dao.getAllAreasOnce().first { it.id == exitId }.copy(alertMode = AREA_ALERT_NONE))
        // Setting the exit area to AREA_ALERT_NONE drops it from the watched set.
        assertEquals(listOf("Orman"), dao.getAlertAreas().map { it.name })
    }
}
