/*
 * Room DAO for a local map journal that stores routes with their timestamped points, markers
 * (which also serve as notes), note-to-note links, POIs, authors, drawn or imported areas, a
 * category tree and cached hourly weather. Flow-returning queries re-emit whenever their tables
 * change, while suspend queries read or write once. The open @Transaction methods chain several
 * abstract statements so that multi-table changes either commit together or roll back together.
 * These changes are saving links, deleting a note, route or category, recording a point, applying
 * an import and wiping data. A route counts as active while its endTime is null.
 */
package com.lormevik.dogagunlugu.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
abstract class MapDao {

    // --- Routes ---
    @Query("SELECT * FROM routes ORDER BY startTime DESC")
    abstract fun getAllRoutes(): Flow<List<RouteEntity>>

    /**
     * With no ORDER BY, SQLite picks which row comes back if several routes have a null endTime;
     * finishOtherActiveRoutes can close the extras.
     */
    @Query("SELECT * FROM routes WHERE endTime IS NULL LIMIT 1")
    abstract fun getActiveRouteFlow(): Flow<RouteEntity?>

    /**
     * Same query as getActiveRouteFlow, read once; returns null when no route is open.
     */
    @Query("SELECT * FROM routes WHERE endTime IS NULL LIMIT 1")
    abstract suspend fun getActiveRoute(): RouteEntity?

    @Insert
    abstract suspend fun insertRoute(route: RouteEntity): Long

    /**
     * A route is active while its endTime is null, so setting endTime finishes it.
     */
    @Query("UPDATE routes SET endTime = :endTime WHERE id = :routeId")
    abstract suspend fun finishRoute(routeId: Int, endTime: Long)

    /** Closes every active route except the given one. */
    @Query("UPDATE routes SET endTime = :endTime WHERE endTime IS NULL AND id != :exceptId")
    abstract suspend fun finishOtherActiveRoutes(exceptId: Int, endTime: Long)

    /**
     * Changes only the name column, whereas updateRoute writes every column of the row.
     */
    @Query("UPDATE routes SET name = :name WHERE id = :routeId")
    abstract suspend fun renameRoute(routeId: Int, name: String)

    @Update
    abstract suspend fun updateRoute(route: RouteEntity)

    /**
     * Default conflict strategy is ABORT, so a key clash throws instead of overwriting.
     */
    @Insert
    abstract suspend fun insertRoutePoint(point: RoutePointEntity)

    /**
     * Ascending timestamps give points in recorded order, which is the order to draw the track in.
     */
    @Query("SELECT * FROM route_points WHERE routeId = :routeId ORDER BY timestamp ASC")
    abstract fun getPointsForRouteFlow(routeId: Int): Flow<List<RoutePointEntity>>
    
    /**
     * One-shot twin of getPointsForRouteFlow with the same ordering.
     */
    @Query("SELECT * FROM route_points WHERE routeId = :routeId ORDER BY timestamp ASC")
    abstract suspend fun getPointsForRoute(routeId: Int): List<RoutePointEntity>

    // --- Markers ---
    @Query("SELECT * FROM markers")
    abstract fun getAllMarkers(): Flow<List<MarkerEntity>>

    /**
     * Returns null when no marker has this id.
     */
    @Query("SELECT * FROM markers WHERE id = :markerId LIMIT 1")
    abstract suspend fun getMarker(markerId: Int): MarkerEntity?

    @Query("SELECT * FROM markers WHERE routeId = :routeId")
    abstract suspend fun getMarkersForRoute(routeId: Int): List<MarkerEntity>

    /**
     * REPLACE deletes any existing row with a clashing key and inserts the new one; the returned
     * Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertMarker(marker: MarkerEntity): Long

    /**
     * Same primary-key matching as updateRoute.
     */
    @Update
    abstract suspend fun updateMarker(marker: MarkerEntity)
    
    /**
     * Deleting an id that does not exist is a no-op.
     */
    @Query("DELETE FROM markers WHERE id = :markerId")
    abstract suspend fun deleteMarker(markerId: Int)

    // --- Pois (global keşif katmanı) ---
    @Query("SELECT * FROM pois")
    abstract fun getAllPois(): Flow<List<PoiEntity>>

    /**
     * REPLACE makes this an upsert, so re-sending a row with an existing key overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertPois(rows: List<PoiEntity>)

    // --- Note links ---

    /** Bir notun kütüphaneden bağladığı içerik id'leri. */
    @Query("SELECT * FROM note_links WHERE noteId = :noteId")
    abstract suspend fun getLinksForNote(noteId: Int): List<NoteLinkEntity>

    /**
     * Snapshot read for one-off processing; getAllLinks below is the observable form.
     */
    @Query("SELECT * FROM note_links")
    abstract suspend fun getAllLinksOnce(): List<NoteLinkEntity>

    @Query("SELECT * FROM note_links")
    abstract fun getAllLinks(): Flow<List<NoteLinkEntity>>

    /** Bir not düzenlenirken bağlantıları yeniden yazılır (eski sil + yeniyi ekle). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertLinks(links: List<NoteLinkEntity>)

    /**
     * Removes only outgoing links of noteId; incoming links are handled by deleteLinksToLibrary.
     */
    @Query("DELETE FROM note_links WHERE noteId = :noteId")
    abstract suspend fun deleteLinksForNote(noteId: Int)

    /** Bir içerik kütüphaneden silinince ona bakan tüm bağlar ölü kalmasın. */
    @Query("DELETE FROM note_links WHERE libraryNoteId = :libraryNoteId")
    abstract suspend fun deleteLinksToLibrary(libraryNoteId: Int)

    /** Clears marker references that point at the given note. */
    @Query("UPDATE markers SET linkedNoteId = NULL WHERE linkedNoteId = :noteId")
    abstract suspend fun clearLinksTo(noteId: Int)

    /**
     * Not kaydında bağlı içerikleri atomik yazar. Eski bağlar silinip yenileri
     * eklenir; kendine bağlantı ve tekrarlar elenir.
     */
    @Transaction
    open suspend fun setLinks(noteId: Int, libraryNoteIds: List<Int>) {
        // Deleting before the emptiness check means an empty list still clears all of the note's
        // links.
        deleteLinksForNote(noteId)
        // For noteId 5 and input [3, 5, 3, 7], distinct gives [3, 5, 7] and the filter leaves [3,
        // 7].
        val clean = libraryNoteIds.distinct().filter { it != noteId }
        // Nothing to insert; the deletion above still commits with the transaction.
        if (clean.isEmpty()) return
        // Each surviving id becomes one row pairing this note with the linked id.
        insertLinks(clean.map { NoteLinkEntity(noteId, it) })
    }

    /** Deletes a note together with every link from or to it. */
    @Transaction
    open suspend fun deleteNote(noteId: Int) {
        // Marker references, outgoing links and incoming links are cleared before the row itself;
        // a note id is a markers id, since deleteMarker receives it.
        clearLinksTo(noteId)
        deleteLinksForNote(noteId)
        deleteLinksToLibrary(noteId)
        deleteMarker(noteId)
    }

    // --- Content catalog ---

    @Query("SELECT * FROM authors")
    abstract fun getAllAuthors(): Flow<List<AuthorEntity>>

    /**
     * Upsert by key through REPLACE.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertAuthor(author: AuthorEntity)

    // --- Proximity Alerts ---
    @Query("SELECT * FROM markers WHERE proximityAlert = 1")
    abstract suspend fun getProximityNotes(): List<MarkerEntity>

    /**
     * Room stores the Boolean as 1 or 0, which is what getProximityNotes matches with
     * proximityAlert = 1.
     */
    @Query("UPDATE markers SET proximityAlert = :enabled WHERE id = :markerId")
    abstract suspend fun setProximityAlert(markerId: Int, enabled: Boolean)

    /**
     * Descending order with LIMIT 1 gives the newest point, or null for a route that has no
     * points.
     */
    @Query("SELECT * FROM route_points WHERE routeId = :routeId ORDER BY timestamp DESC LIMIT 1")
    abstract suspend fun getLastPoint(routeId: Int): RoutePointEntity?

    // --- Drawn / imported areas ---
    @Query("SELECT * FROM areas ORDER BY name ASC")
    abstract fun getAllAreas(): Flow<List<AreaEntity>>

    /**
     * Any non-zero alertMode counts as enabled.
     */
    @Query("SELECT * FROM areas WHERE alertMode != 0")
    abstract suspend fun getAlertAreas(): List<AreaEntity>

    /**
     * REPLACE upsert; returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertArea(area: AreaEntity): Long

    @Update
    abstract suspend fun updateArea(area: AreaEntity)

    @Query("DELETE FROM areas WHERE id = :id")
    abstract suspend fun deleteArea(id: Int)

    // --- Categories (synced catalog) ---
    @Query("SELECT * FROM categories ORDER BY name ASC")
    abstract fun getAllCategories(): Flow<List<CategoryEntity>>

    /**
     * Unsorted one-shot read, unlike the name-ordered flow above.
     */
    @Query("SELECT * FROM categories")
    abstract suspend fun getAllCategoriesOnce(): List<CategoryEntity>

    /**
     * Returns null when no category has this uuid.
     */
    @Query("SELECT * FROM categories WHERE uuid = :uuid LIMIT 1")
    abstract suspend fun getCategoryByUuid(uuid: String): CategoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertCategory(category: CategoryEntity): Long

    @Update
    abstract suspend fun updateCategory(category: CategoryEntity)

    /**
     * A null newParentId sets parentId to NULL, turning the children into top-level categories.
     */
    @Query("UPDATE categories SET parentId = :newParentId WHERE parentId = :oldParentId")
    abstract suspend fun reparentCategories(oldParentId: Int, newParentId: Int?)

    /**
     * A null newCategoryId leaves the matching markers without a category.
     */
    @Query("UPDATE markers SET categoryId = :newCategoryId WHERE categoryId = :oldCategoryId")
    abstract suspend fun moveMarkersCategory(oldCategoryId: Int, newCategoryId: Int?)

    @Query("DELETE FROM categories WHERE id = :categoryId")
    abstract suspend fun deleteCategoryRow(categoryId: Int)

    /**
     * Deleting a category reparents its direct children and moves any markers
     * that used it to its parent (one level at a time — deeper sub-branches
     * reach the top level over successive deletes).
     */
    @Transaction
    open suspend fun deleteCategoryKeepChildren(category: CategoryEntity) {
        // For category 4 with parent 2, child 9 gets parent 2, markers in 4 move to 2, then row 4
        // is deleted; with a null parent, the children become roots and the markers become
        // uncategorised.
        reparentCategories(category.id, category.parentId)
        moveMarkersCategory(category.id, category.parentId)
        deleteCategoryRow(category.id)
    }

    @Query("SELECT * FROM areas")
    abstract suspend fun getAllAreasOnce(): List<AreaEntity>

    /**
     * Returns null when no area has this uuid.
     */
    @Query("SELECT * FROM areas WHERE uuid = :uuid LIMIT 1")
    abstract suspend fun getAreaByUuid(uuid: String): AreaEntity?

    // --- History ---
    @Query("SELECT * FROM routes")
    abstract suspend fun getAllRoutesOnce(): List<RouteEntity>

    /**
     * Returns null when no route has this uuid.
     */
    @Query("SELECT * FROM routes WHERE uuid = :uuid LIMIT 1")
    abstract suspend fun getRouteByUuid(uuid: String): RouteEntity?

    @Query("SELECT * FROM markers WHERE uuid = :uuid LIMIT 1")
    abstract suspend fun getMarkerByUuid(uuid: String): MarkerEntity?

    @Query("SELECT * FROM markers")
    abstract suspend fun getAllMarkersOnce(): List<MarkerEntity>

    /** Delete one route and its points; its markers are detached, not deleted. */
    @Transaction
    open suspend fun deleteRouteCompletely(routeId: Int) {
        // Points are removed and markers keep their rows with a null routeId before the route row
        // goes, all in one transaction.
        deletePointsForRoute(routeId)
        detachMarkersFromRoute(routeId)
        deleteRouteRow(routeId)
    }

    @Query("DELETE FROM route_points WHERE routeId = :routeId")
    abstract suspend fun deletePointsForRoute(routeId: Int)

    @Query("UPDATE markers SET routeId = NULL WHERE routeId = :routeId")
    abstract suspend fun detachMarkersFromRoute(routeId: Int)

    /**
     * Counts the markers that deleteRouteCompletely would detach.
     */
    @Query("SELECT COUNT(*) FROM markers WHERE routeId = :routeId")
    abstract suspend fun countMarkersForRoute(routeId: Int): Int

    @Query("DELETE FROM routes WHERE id = :routeId")
    abstract suspend fun deleteRouteRow(routeId: Int)

    /**
     * Returns null for an unknown id.
     */
    @Query("SELECT * FROM routes WHERE id = :routeId LIMIT 1")
    abstract suspend fun getRoute(routeId: Int): RouteEntity?

    @Query("SELECT * FROM route_points WHERE routeId IN (:routeIds) ORDER BY timestamp ASC")
    abstract fun getPointsForRoutesFlow(routeIds: List<Int>): Flow<List<RoutePointEntity>>
    
    // Bulk inserts
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertMarkers(list: List<MarkerEntity>)

    /**
     * REPLACE overwrites routes whose keys already exist.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertRoutes(list: List<RouteEntity>)

    /**
     * No conflict strategy, so a clashing point key aborts the insert.
     */
    @Insert
    abstract suspend fun insertPoints(list: List<RoutePointEntity>)
    
    @Transaction
    open suspend fun insertPlannedRoute(route: RouteEntity, points: List<RoutePointEntity>): Long {
        // insertRoute returns the new Long row id.
        val id = insertRoute(route)
        // Every point's routeId is overwritten with the new id narrowed to Int, whatever it held
        // before.
        val updatedPoints = points.map { it.copy(routeId = id.toInt()) }
        insertPoints(updatedPoints)
        return id
    }

    /**
     * Overwrites the totals; callers pass the full running values, not increments.
     */
    @Query("UPDATE routes SET totalDistanceMeters = :distance, elevationGain = :gain, elevationLoss = :loss WHERE id = :routeId")
    abstract suspend fun updateRouteStats(routeId: Int, distance: Float, gain: Float, loss: Float)

    @Transaction
    open suspend fun addPointAndUpdateStats(point: RoutePointEntity, distance: Float, gain: Float, loss: Float) {
        // Inserting the point and writing the totals in one transaction keeps the stored stats in
        // step with the stored points.
        insertRoutePoint(point)
        updateRouteStats(point.routeId, distance, gain, loss)
    }

    @Transaction
    open suspend fun applyImport(plan: ImportPlan, strategy: ConflictStrategy, myId: String): ImportApplyResult {
        // Passes this DAO into applyImportPlan, so its writes run inside this method's
        // transaction.
        return applyImportPlan(this, plan, strategy, myId)
    }

    @Query("DELETE FROM markers")
    abstract suspend fun deleteAllMarkers()

    @Query("DELETE FROM routes")
    abstract suspend fun deleteAllRoutes()
    
    @Query("DELETE FROM route_points")
    abstract suspend fun deleteAllPoints()

    @Query("DELETE FROM areas")
    abstract suspend fun deleteAllAreas()

    @Query("DELETE FROM categories")
    abstract suspend fun deleteAllCategories()

    @Query("DELETE FROM pois")
    abstract suspend fun deleteAllPois()

    @Query("DELETE FROM note_links")
    abstract suspend fun deleteAllLinks()

    /**
     * Stores the JSON string as given.
     */
    @Query("UPDATE routes SET weatherJson = :json WHERE id = :routeId")
    abstract suspend fun updateRouteWeather(routeId: Int, json: String)

    /**
     * Same as updateRouteWeather, for a marker.
     */
    @Query("UPDATE markers SET weatherJson = :json WHERE id = :markerId")
    abstract suspend fun updateMarkerWeather(markerId: Int, json: String)

    @Transaction
    open suspend fun wipeAll() {
        // All six deletes share one transaction, so a failure partway leaves every table as it
        // was.
        deleteAllLinks()
        deleteAllAreas()
        deleteAllPoints()
        deleteAllMarkers()
        deleteAllRoutes()
        deleteAllCategories()
        // POIs are kept across data wipes.
    }

    // --- Weather cache ---

    /** Own located notes / recorded routes since the given time that never got a snapshot. */
    @Query("SELECT * FROM markers WHERE hasLocation = 1 AND authorId IS NULL AND weatherJson IS NULL AND timestamp >= :since")
    abstract suspend fun notesNeedingWeather(since: Long): List<MarkerEntity>

    /**
     * Only rows with kind 0 and a null authorId (own routes) that have no weather yet and started
     * at or after since.
     */
    @Query("""
        SELECT * FROM routes
        WHERE kind = 0 AND authorId IS NULL AND weatherJson IS NULL AND startTime >= :since
    """)
    abstract suspend fun routesNeedingWeather(since: Long): List<RouteEntity>

    /**
     * REPLACE lets a re-fetch overwrite hours that are already cached under the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertWeatherHours(rows: List<WeatherHourEntity>)

    /**
     * BETWEEN is inclusive at both ends: from = 100, to = 102 matches time 100, 101 and 102.
     */
    @Query("SELECT * FROM weather_hours WHERE cell = :cell AND time BETWEEN :from AND :to ORDER BY time ASC")
    abstract fun weatherHoursFlow(cell: String, from: Long, to: Long): Flow<List<WeatherHourEntity>>

    /**
     * One-shot form of weatherHoursFlow with the same inclusive range.
     */
    @Query("SELECT * FROM weather_hours WHERE cell = :cell AND time BETWEEN :from AND :to ORDER BY time ASC")
    abstract suspend fun weatherHours(cell: String, from: Long, to: Long): List<WeatherHourEntity>

    /** Most recent fetch time for a cell. */
    @Query("SELECT MAX(fetchedAt) FROM weather_hours WHERE cell = :cell AND fetchedAt >= :from")
    abstract suspend fun lastWeatherFetch(cell: String, from: Long): Long?

    @Query("DELETE FROM weather_hours WHERE time < :before")
    abstract suspend fun deleteWeatherBefore(before: Long)

    /**
     * Clears the cache without touching any other table; wipeAll does not call it.
     */
    @Query("DELETE FROM weather_hours")
    abstract suspend fun deleteAllWeather()

    @Query("SELECT COUNT(*) FROM weather_hours")
    abstract suspend fun countAllWeather(): Int

    /**
     * Uses the same filter as weatherHours, so the count equals the size of that list for the same
     * arguments.
     */
    @Query("SELECT COUNT(*) FROM weather_hours WHERE cell = :cell AND time BETWEEN :from AND :to")
    abstract suspend fun countWeatherHours(cell: String, from: Long, to: Long): Int
}
