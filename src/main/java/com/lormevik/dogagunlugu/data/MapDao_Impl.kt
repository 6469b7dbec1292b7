/*
 * Implements MapDao over a Room database with fixed SQL statements. Insert and update adapters are
 * built once in init and share per-entity binders, whose parameter order must match each
 * statement's column list. Write members run through performSuspending on the writer connection
 * inside a transaction; one-shot reads use a read-only connection without a transaction. Flow
 * members use createFlow, which runs the query again whenever one of the listed tables changes.
 * The transaction members run the abstract class's own body inside performInTransactionSuspending.
 * Queries go through __queryList, __queryOne, __queryInt or __write, which prepare, bind and step
 * the statement and always close it; lastWeatherFetch prepares, binds and closes its statement
 * itself.
 */
package com.lormevik.dogagunlugu.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MapDao_Impl(
  __db: RoomDatabase,
) : MapDao() {
  /**
   * The database that every statement runs against; each call gets a connection from it through
   * performSuspending, performInTransactionSuspending or createFlow.
   */
  private val __db: RoomDatabase

  // OR REPLACE adapters back the members declared with OnConflictStrategy.REPLACE; the plain
  // @Insert/@Update members (ABORT) use SQLite's default, which is ABORT, written without a clause:
  // a conflict clause on the outer statement would override the INSERT OR REPLACE of the
  // sync_outbox triggers (SyncSchema), so updating a row already in the outbox would fail.
  // nullif(?, 0) lets an id of 0 take a new rowid.
  private val __insertAdapterOfRouteEntity: EntityInsertAdapter<RouteEntity>

  /**
   * Only insertRoutes uses this adapter, so a bulk route insert replaces any row it conflicts
   * with. insertRoute uses the plain adapter and throws on a conflict.
   */
  private val __insertOrReplaceAdapterOfRouteEntity: EntityInsertAdapter<RouteEntity>

  /**
   * Plain insert used by both insertRoutePoint and insertPoints, so a point whose nonzero id
   * already exists makes the insert throw.
   */
  private val __insertAdapterOfRoutePointEntity: EntityInsertAdapter<RoutePointEntity>

  /**
   * Both insertMarker and insertMarkers use the OR REPLACE statement of this adapter, so saving a
   * marker whose id matches a stored row replaces that row.
   */
  private val __insertAdapterOfMarkerEntity: EntityInsertAdapter<MarkerEntity>

  /**
   * The table has no id column that goes through nullif: every column, osmId included, is bound as
   * given, and a conflicting row is replaced.
   */
  private val __insertAdapterOfPoiEntity: EntityInsertAdapter<PoiEntity>

  /**
   * A link row holds only the two note ids; a row that conflicts with a stored one replaces it
   * instead of failing.
   */
  private val __insertAdapterOfNoteLinkEntity: EntityInsertAdapter<NoteLinkEntity>

  private val __insertAdapterOfAuthorEntity: EntityInsertAdapter<AuthorEntity>

  private val __insertAdapterOfAreaEntity: EntityInsertAdapter<AreaEntity>

  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity>

  private val __insertAdapterOfWeatherHourEntity: EntityInsertAdapter<WeatherHourEntity>

  private val __updateAdapterOfRouteEntity: EntityDeleteOrUpdateAdapter<RouteEntity>

  private val __updateAdapterOfMarkerEntity: EntityDeleteOrUpdateAdapter<MarkerEntity>

  private val __updateAdapterOfAreaEntity: EntityDeleteOrUpdateAdapter<AreaEntity>

  private val __updateAdapterOfCategoryEntity: EntityDeleteOrUpdateAdapter<CategoryEntity>
  /**
   * The init block only builds the adapter objects; no SQL runs until one of the members is
   * called.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfRouteEntity = object : EntityInsertAdapter<RouteEntity>() {
      // Thirteen columns, bound in this order by __bindRouteEntity. Adding a column means changing
      // the column list, the placeholder count and the binder together.
      protected override fun createQuery(): String = "INSERT INTO `routes` (`id`,`name`,`startTime`,`endTime`,`totalDistanceMeters`,`elevationGain`,`elevationLoss`,`uuid`,`importedAt`,`authorId`,`authorName`,`weatherJson`,`kind`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RouteEntity) {
        __bindRouteEntity(statement, entity)
      }
    }
    this.__insertOrReplaceAdapterOfRouteEntity = object : EntityInsertAdapter<RouteEntity>() {
      // Same column list and binder as the plain route adapter; only the conflict clause differs.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `routes` (`id`,`name`,`startTime`,`endTime`,`totalDistanceMeters`,`elevationGain`,`elevationLoss`,`uuid`,`importedAt`,`authorId`,`authorName`,`weatherJson`,`kind`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RouteEntity) {
        __bindRouteEntity(statement, entity)
      }
    }
    this.__insertAdapterOfRoutePointEntity = object : EntityInsertAdapter<RoutePointEntity>() {
      // Six columns, in the order that __bindRoutePointEntity fills them.
      protected override fun createQuery(): String = "INSERT INTO `route_points` (`id`,`routeId`,`latitude`,`longitude`,`altitude`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RoutePointEntity) {
        __bindRoutePointEntity(statement, entity)
      }
    }
    this.__insertAdapterOfMarkerEntity = object : EntityInsertAdapter<MarkerEntity>() {
      // Twenty columns; __bindMarkerEntity fills indexes 1 to 20 in exactly this order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `markers` (`id`,`title`,`note`,`latitude`,`longitude`,`iconType`,`mediaUris`,`timestamp`,`routeId`,`altitude`,`uuid`,`categoryId`,`hasLocation`,`linkedNoteId`,`importedAt`,`authorId`,`authorName`,`weatherJson`,`proximityAlert`,`seasonMonths`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MarkerEntity) {
        __bindMarkerEntity(statement, entity)
      }
    }
    this.__insertAdapterOfPoiEntity = object : EntityInsertAdapter<PoiEntity>() {
      // Six columns bound inline; a null name is stored as SQL NULL.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pois` (`osmId`,`type`,`name`,`lat`,`lng`,`fetchedAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PoiEntity) {
        statement.bindText(1, entity.osmId)
        statement.bindText(2, entity.type)
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpName)
        }
        statement.bindDouble(4, entity.lat)
        statement.bindDouble(5, entity.lng)
        statement.bindLong(6, entity.fetchedAt)
      }
    }
    this.__insertAdapterOfNoteLinkEntity = object : EntityInsertAdapter<NoteLinkEntity>() {
      // Both note ids are stored as integers; the row has no id column of its own.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `note_links` (`noteId`,`libraryNoteId`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NoteLinkEntity) {
        statement.bindLong(1, entity.noteId.toLong())
        statement.bindLong(2, entity.libraryNoteId.toLong())
      }
    }
    this.__insertAdapterOfAuthorEntity = object : EntityInsertAdapter<AuthorEntity>() {
      // lastSeen is written as given, so an upsertAuthor call with an older timestamp overwrites a
      // newer stored one.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `authors` (`authorId`,`name`,`lastSeen`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AuthorEntity) {
        statement.bindText(1, entity.authorId)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.lastSeen)
      }
    }
    this.__insertAdapterOfAreaEntity = object : EntityInsertAdapter<AreaEntity>() {
      // Seven columns bound by __bindAreaEntity; points is stored as a single text value.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `areas` (`id`,`uuid`,`name`,`color`,`points`,`alertMode`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AreaEntity) {
        __bindAreaEntity(statement, entity)
      }
    }
    this.__insertAdapterOfCategoryEntity = object : EntityInsertAdapter<CategoryEntity>() {
      // Five columns bound by __bindCategoryEntity; a null parentId is stored as SQL NULL, and
      // BackupManager.writePackage stops its parent walk at such a row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `categories` (`id`,`name`,`icon`,`parentId`,`uuid`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        __bindCategoryEntity(statement, entity)
      }
    }
    this.__insertAdapterOfWeatherHourEntity = object : EntityInsertAdapter<WeatherHourEntity>() {
      // Seventeen columns, with every weather value nullable. A fetched row that conflicts with a
      // stored one overwrites it, fetchedAt included.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `weather_hours` (`cell`,`time`,`lat`,`lng`,`temp`,`feels`,`humidity`,`precip`,`precipProb`,`code`,`cloud`,`pressure`,`wind`,`windDir`,`gust`,`isDay`,`fetchedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WeatherHourEntity) {
        statement.bindText(1, entity.cell)
        statement.bindLong(2, entity.time)
        statement.bindDouble(3, entity.lat)
        statement.bindDouble(4, entity.lng)
        __bindNullableDouble(statement, 5, entity.temp)
        __bindNullableDouble(statement, 6, entity.feels)
        __bindNullableInt(statement, 7, entity.humidity)
        __bindNullableDouble(statement, 8, entity.precip)
        __bindNullableInt(statement, 9, entity.precipProb)
        __bindNullableInt(statement, 10, entity.code)
        __bindNullableInt(statement, 11, entity.cloud)
        __bindNullableDouble(statement, 12, entity.pressure)
        __bindNullableDouble(statement, 13, entity.wind)
        __bindNullableInt(statement, 14, entity.windDir)
        __bindNullableDouble(statement, 15, entity.gust)
        // isDay is stored as 1 or 0; the reader turns any nonzero value back into true.
        val _tmp: Int = if (entity.isDay) 1 else 0
        statement.bindLong(16, _tmp.toLong())
        statement.bindLong(17, entity.fetchedAt)
      }
    }
    this.__updateAdapterOfRouteEntity = object : EntityDeleteOrUpdateAdapter<RouteEntity>() {
      // Sets every column, id included, and matches on the id bound at index 14 from the same
      // entity.id, so the id is set to its own value and stays the same.
      protected override fun createQuery(): String = "UPDATE `routes` SET `id` = ?,`name` = ?,`startTime` = ?,`endTime` = ?,`totalDistanceMeters` = ?,`elevationGain` = ?,`elevationLoss` = ?,`uuid` = ?,`importedAt` = ?,`authorId` = ?,`authorName` = ?,`weatherJson` = ?,`kind` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RouteEntity) {
        __bindRouteEntity(statement, entity)
        // Index 14 is one past the thirteen columns that the shared binder fills.
        statement.bindLong(14, entity.id.toLong())
      }
    }
    this.__updateAdapterOfMarkerEntity = object : EntityDeleteOrUpdateAdapter<MarkerEntity>() {
      protected override fun createQuery(): String = "UPDATE `markers` SET `id` = ?,`title` = ?,`note` = ?,`latitude` = ?,`longitude` = ?,`iconType` = ?,`mediaUris` = ?,`timestamp` = ?,`routeId` = ?,`altitude` = ?,`uuid` = ?,`categoryId` = ?,`hasLocation` = ?,`linkedNoteId` = ?,`importedAt` = ?,`authorId` = ?,`authorName` = ?,`weatherJson` = ?,`proximityAlert` = ?,`seasonMonths` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MarkerEntity) {
        __bindMarkerEntity(statement, entity)
        // Index 21 follows the twenty SET columns. An entity whose id matches no row updates
        // nothing and raises no error.
        statement.bindLong(21, entity.id.toLong())
      }
    }
    this.__updateAdapterOfAreaEntity = object : EntityDeleteOrUpdateAdapter<AreaEntity>() {
      protected override fun createQuery(): String = "UPDATE `areas` SET `id` = ?,`uuid` = ?,`name` = ?,`color` = ?,`points` = ?,`alertMode` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AreaEntity) {
        __bindAreaEntity(statement, entity)
        // Index 8 follows the seven SET columns.
        statement.bindLong(8, entity.id.toLong())
      }
    }
    this.__updateAdapterOfCategoryEntity = object : EntityDeleteOrUpdateAdapter<CategoryEntity>() {
      protected override fun createQuery(): String = "UPDATE `categories` SET `id` = ?,`name` = ?,`icon` = ?,`parentId` = ?,`uuid` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        __bindCategoryEntity(statement, entity)
        // Index 6 follows the five SET columns.
        statement.bindLong(6, entity.id.toLong())
      }
    }
  }

  // ---- Inserts and updates ----

  public override suspend fun insertRoute(route: RouteEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfRouteEntity.insertAndReturnId(_connection, route)
    // The rowid of the new row. An entity with id 0 gets a fresh id such as 42, and an entity with
    // id 7 returns 7.
    _result
  }

  /**
   * performSuspending(__db, false, true) means the writer connection inside a transaction; only
   * the row whose id equals route.id is updated.
   */
  public override suspend fun updateRoute(route: RouteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfRouteEntity.handle(_connection, route)
  }

  /**
   * Inserts one point per call and per transaction; insertPoints writes a whole list in a single
   * transaction instead.
   */
  public override suspend fun insertRoutePoint(point: RoutePointEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRoutePointEntity.insert(_connection, point)
  }

  /**
   * Returns the rowid, which is the new id when marker.id is 0.
   */
  public override suspend fun insertMarker(marker: MarkerEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMarkerEntity.insertAndReturnId(_connection, marker)
    _result
  }

  /**
   * Every column is rewritten from the entity, mediaUris and weatherJson included, so an entity
   * read earlier writes back all of its fields as they were then.
   */
  public override suspend fun updateMarker(marker: MarkerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMarkerEntity.handle(_connection, marker)
  }

  /**
   * All rows go in one transaction; an empty list writes nothing.
   */
  public override suspend fun upsertPois(rows: List<PoiEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPoiEntity.insert(_connection, rows)
  }

  /**
   * The whole list is written in one transaction.
   */
  public override suspend fun insertLinks(links: List<NoteLinkEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNoteLinkEntity.insert(_connection, links)
  }

  public override suspend fun upsertAuthor(author: AuthorEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAuthorEntity.insert(_connection, author)
  }

  public override suspend fun insertArea(area: AreaEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfAreaEntity.insertAndReturnId(_connection, area)
    _result
  }

  public override suspend fun updateArea(area: AreaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfAreaEntity.handle(_connection, area)
  }

  public override suspend fun insertCategory(category: CategoryEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCategoryEntity.insertAndReturnId(_connection, category)
    _result
  }

  public override suspend fun updateCategory(category: CategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCategoryEntity.handle(_connection, category)
  }

  /**
   * Bulk markers use the same OR REPLACE statement as insertMarker, in one transaction for the
   * whole list. A row with id 0 gets a new id; any other row keeps its id.
   */
  public override suspend fun insertMarkers(list: List<MarkerEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMarkerEntity.insert(_connection, list)
  }

  /**
   * Unlike insertRoute, this member replaces conflicting rows instead of throwing.
   */
  public override suspend fun insertRoutes(list: List<RouteEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertOrReplaceAdapterOfRouteEntity.insert(_connection, list)
  }

  /**
   * Points keep their given ids unless the id is 0.
   */
  public override suspend fun insertPoints(list: List<RoutePointEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRoutePointEntity.insert(_connection, list)
  }

  public override suspend fun upsertWeatherHours(rows: List<WeatherHourEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWeatherHourEntity.insert(_connection, rows)
  }

  // ---- @Transaction bodies: the abstract class's own code, run in one transaction ----

  public override suspend fun setLinks(noteId: Int, libraryNoteIds: List<Int>): Unit = performInTransactionSuspending(__db) {
    // Runs MapDao's own setLinks body in one transaction, so every DAO call it makes commits
    // together or not at all.
    super@MapDao_Impl.setLinks(noteId, libraryNoteIds)
  }

  public override suspend fun deleteNote(noteId: Int): Unit = performInTransactionSuspending(__db) {
    // Same wrapping for deleteNote: if any step throws, all of its steps are rolled back.
    super@MapDao_Impl.deleteNote(noteId)
  }

  public override suspend fun deleteCategoryKeepChildren(category: CategoryEntity): Unit = performInTransactionSuspending(__db) {
    super@MapDao_Impl.deleteCategoryKeepChildren(category)
  }

  public override suspend fun deleteRouteCompletely(routeId: Int): Unit = performInTransactionSuspending(__db) {
    super@MapDao_Impl.deleteRouteCompletely(routeId)
  }

  public override suspend fun insertPlannedRoute(route: RouteEntity, points: List<RoutePointEntity>): Long = performInTransactionSuspending(__db) {
    // Whatever the base body returns is produced inside the transaction and handed back after it
    // commits.
    super@MapDao_Impl.insertPlannedRoute(route, points)
  }

  public override suspend fun addPointAndUpdateStats(point: RoutePointEntity, distance: Float, gain: Float, loss: Float): Unit = performInTransactionSuspending(__db) {
    super@MapDao_Impl.addPointAndUpdateStats(point, distance, gain, loss)
  }

  public override suspend fun applyImport(plan: ImportPlan, strategy: ConflictStrategy, myId: String): ImportApplyResult = performInTransactionSuspending(__db) {
    // The whole import runs in one transaction, so a failure part-way leaves the database as it
    // was before the call.
    super@MapDao_Impl.applyImport(plan, strategy, myId)
  }

  public override suspend fun wipeAll(): Unit = performInTransactionSuspending(__db) {
    // All the deletions made by wipeAll commit together.
    super@MapDao_Impl.wipeAll()
  }

  // ---- Flow queries: each re-runs whenever one of the named tables changes ----

  public override fun getAllRoutes(): Flow<List<RouteEntity>> {
    // Emits the full list again, newest start first, whenever the routes table changes.
    val _sql: String = "SELECT * FROM routes ORDER BY startTime DESC"
    return createFlow(__db, false, arrayOf("routes")) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfRouteEntity)
    }
  }

  public override fun getActiveRouteFlow(): Flow<RouteEntity?> {
    // Emits null while no route has a null endTime. If several routes do, LIMIT 1 picks one with
    // no defined order.
    val _sql: String = "SELECT * FROM routes WHERE endTime IS NULL LIMIT 1"
    return createFlow(__db, false, arrayOf("routes")) { _connection ->
      __queryOne(_connection, _sql, {}, ::__readerOfRouteEntity)
    }
  }

  public override fun getPointsForRouteFlow(routeId: Int): Flow<List<RoutePointEntity>> {
    // Observes only route_points, so renaming or finishing a route does not cause a new emission.
    val _sql: String = "SELECT * FROM route_points WHERE routeId = ? ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("route_points")) { _connection ->
      __queryList(_connection, _sql, { _stmt -> _stmt.bindLong(1, routeId.toLong()) }, ::__readerOfRoutePointEntity)
    }
  }

  public override fun getAllMarkers(): Flow<List<MarkerEntity>> {
    // Unordered; callers that need an order must sort the list.
    val _sql: String = "SELECT * FROM markers"
    return createFlow(__db, false, arrayOf("markers")) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfMarkerEntity)
    }
  }

  public override fun getAllPois(): Flow<List<PoiEntity>> {
    val _sql: String = "SELECT * FROM pois"
    return createFlow(__db, false, arrayOf("pois")) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfPoiEntity)
    }
  }

  public override fun getAllLinks(): Flow<List<NoteLinkEntity>> {
    val _sql: String = "SELECT * FROM note_links"
    return createFlow(__db, false, arrayOf("note_links")) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfNoteLinkEntity)
    }
  }

  public override fun getAllAuthors(): Flow<List<AuthorEntity>> {
    val _sql: String = "SELECT * FROM authors"
    return createFlow(__db, false, arrayOf("authors")) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfAuthorEntity)
    }
  }

  public override fun getAllAreas(): Flow<List<AreaEntity>> {
    // Sorted with SQLite's default binary collation: uppercase sorts before lowercase, and letters
    // such as Ç sort after Z.
    val _sql: String = "SELECT * FROM areas ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("areas")) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfAreaEntity)
    }
  }

  public override fun getAllCategories(): Flow<List<CategoryEntity>> {
    // Same ordering as getAllAreas, by name with binary collation.
    val _sql: String = "SELECT * FROM categories ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("categories")) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfCategoryEntity)
    }
  }

  public override fun getPointsForRoutesFlow(routeIds: List<Int>): Flow<List<RoutePointEntity>> {
    // The number of placeholders comes from routeIds.size when the Flow is created, so each
    // emission binds that same captured list.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM route_points WHERE routeId IN (")
    val _inputSize: Int = routeIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY timestamp ASC")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("route_points")) { _connection ->
      __queryList(_connection, _sql, { _stmt ->
        var _argIndex: Int = 1
        // Example: routeIds [3, 7] gives IN (?,?), with 3 bound at index 1 and 7 at index 2.
        for (_item: Int in routeIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
      }, ::__readerOfRoutePointEntity)
    }
  }

  public override fun weatherHoursFlow(cell: String, from: Long, to: Long): Flow<List<WeatherHourEntity>> {
    // BETWEEN includes both ends: with from 1000 and to 2000, rows at 1000 and at 2000 are both
    // returned.
    val _sql: String = "SELECT * FROM weather_hours WHERE cell = ? AND time BETWEEN ? AND ? ORDER BY time ASC"
    return createFlow(__db, false, arrayOf("weather_hours")) { _connection ->
      __queryList(_connection, _sql, { _stmt ->
        _stmt.bindText(1, cell)
        _stmt.bindLong(2, from)
        _stmt.bindLong(3, to)
      }, ::__readerOfWeatherHourEntity)
    }
  }

  // ---- One-shot reads ----

  public override suspend fun getActiveRoute(): RouteEntity? {
    // Same query as getActiveRouteFlow, read once on a read-only connection.
    val _sql: String = "SELECT * FROM routes WHERE endTime IS NULL LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryOne(_connection, _sql, {}, ::__readerOfRouteEntity)
    }
  }

  public override suspend fun getPointsForRoute(routeId: Int): List<RoutePointEntity> {
    // Ascending timestamp order; GpxExporter and BackupManager write the points in this order as
    // they come.
    val _sql: String = "SELECT * FROM route_points WHERE routeId = ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, { _stmt -> _stmt.bindLong(1, routeId.toLong()) }, ::__readerOfRoutePointEntity)
    }
  }

  public override suspend fun getMarker(markerId: Int): MarkerEntity? {
    // null when no marker has this id.
    val _sql: String = "SELECT * FROM markers WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryOne(_connection, _sql, { _stmt -> _stmt.bindLong(1, markerId.toLong()) }, ::__readerOfMarkerEntity)
    }
  }

  public override suspend fun getMarkersForRoute(routeId: Int): List<MarkerEntity> {
    // A marker with a NULL routeId never matches.
    val _sql: String = "SELECT * FROM markers WHERE routeId = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, { _stmt -> _stmt.bindLong(1, routeId.toLong()) }, ::__readerOfMarkerEntity)
    }
  }

  public override suspend fun getLinksForNote(noteId: Int): List<NoteLinkEntity> {
    // Returns the links that start from this note; links that point at it are matched on
    // libraryNoteId instead.
    val _sql: String = "SELECT * FROM note_links WHERE noteId = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, { _stmt -> _stmt.bindLong(1, noteId.toLong()) }, ::__readerOfNoteLinkEntity)
    }
  }

  public override suspend fun getAllLinksOnce(): List<NoteLinkEntity> {
    val _sql: String = "SELECT * FROM note_links"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfNoteLinkEntity)
    }
  }

  public override suspend fun getProximityNotes(): List<MarkerEntity> {
    // proximityAlert is stored as 1 or 0, so = 1 selects the enabled notes.
    val _sql: String = "SELECT * FROM markers WHERE proximityAlert = 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfMarkerEntity)
    }
  }

  public override suspend fun getLastPoint(routeId: Int): RoutePointEntity? {
    // The latest point by timestamp, or null for a route without points.
    val _sql: String = "SELECT * FROM route_points WHERE routeId = ? ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryOne(_connection, _sql, { _stmt -> _stmt.bindLong(1, routeId.toLong()) }, ::__readerOfRoutePointEntity)
    }
  }

  public override suspend fun getAlertAreas(): List<AreaEntity> {
    // Every area whose alertMode is nonzero.
    val _sql: String = "SELECT * FROM areas WHERE alertMode != 0"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfAreaEntity)
    }
  }

  public override suspend fun getAllCategoriesOnce(): List<CategoryEntity> {
    // Unordered, unlike the name-sorted getAllCategories.
    val _sql: String = "SELECT * FROM categories"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfCategoryEntity)
    }
  }

  public override suspend fun getCategoryByUuid(uuid: String): CategoryEntity? {
    // The first row with this uuid, or null when none has it; the route, area and marker uuid
    // lookups follow the same rule.
    val _sql: String = "SELECT * FROM categories WHERE uuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryOne(_connection, _sql, { _stmt -> _stmt.bindText(1, uuid) }, ::__readerOfCategoryEntity)
    }
  }

  public override suspend fun getAllAreasOnce(): List<AreaEntity> {
    val _sql: String = "SELECT * FROM areas"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfAreaEntity)
    }
  }

  public override suspend fun getAreaByUuid(uuid: String): AreaEntity? {
    val _sql: String = "SELECT * FROM areas WHERE uuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryOne(_connection, _sql, { _stmt -> _stmt.bindText(1, uuid) }, ::__readerOfAreaEntity)
    }
  }

  public override suspend fun getAllRoutesOnce(): List<RouteEntity> {
    val _sql: String = "SELECT * FROM routes"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfRouteEntity)
    }
  }

  public override suspend fun getRouteByUuid(uuid: String): RouteEntity? {
    val _sql: String = "SELECT * FROM routes WHERE uuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryOne(_connection, _sql, { _stmt -> _stmt.bindText(1, uuid) }, ::__readerOfRouteEntity)
    }
  }

  public override suspend fun getMarkerByUuid(uuid: String): MarkerEntity? {
    val _sql: String = "SELECT * FROM markers WHERE uuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryOne(_connection, _sql, { _stmt -> _stmt.bindText(1, uuid) }, ::__readerOfMarkerEntity)
    }
  }

  public override suspend fun getAllMarkersOnce(): List<MarkerEntity> {
    val _sql: String = "SELECT * FROM markers"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, {}, ::__readerOfMarkerEntity)
    }
  }

  public override suspend fun countMarkersForRoute(routeId: Int): Int {
    // COUNT(*) always yields one row, so __queryInt never reaches its empty-result error here.
    val _sql: String = "SELECT COUNT(*) FROM markers WHERE routeId = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryInt(_connection, _sql) { _stmt -> _stmt.bindLong(1, routeId.toLong()) }
    }
  }

  public override suspend fun getRoute(routeId: Int): RouteEntity? {
    val _sql: String = "SELECT * FROM routes WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryOne(_connection, _sql, { _stmt -> _stmt.bindLong(1, routeId.toLong()) }, ::__readerOfRouteEntity)
    }
  }

  public override suspend fun notesNeedingWeather(since: Long): List<MarkerEntity> {
    // Selects rows that have a location, no authorId, no stored weather yet, and a timestamp at or
    // after since.
    val _sql: String = "SELECT * FROM markers WHERE hasLocation = 1 AND authorId IS NULL AND weatherJson IS NULL AND timestamp >= ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, { _stmt -> _stmt.bindLong(1, since) }, ::__readerOfMarkerEntity)
    }
  }

  public override suspend fun routesNeedingWeather(since: Long): List<RouteEntity> {
    // Requires kind 0 and a startTime at or after since; rows with an authorId or with weatherJson
    // already set are skipped.
    val _sql: String = "SELECT * FROM routes WHERE kind = 0 AND authorId IS NULL AND weatherJson IS NULL AND startTime >= ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, { _stmt -> _stmt.bindLong(1, since) }, ::__readerOfRouteEntity)
    }
  }

  public override suspend fun weatherHours(cell: String, from: Long, to: Long): List<WeatherHourEntity> {
    // Same filter as weatherHoursFlow, read once; both ends of the range are included.
    val _sql: String = "SELECT * FROM weather_hours WHERE cell = ? AND time BETWEEN ? AND ? ORDER BY time ASC"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection, _sql, { _stmt ->
        _stmt.bindText(1, cell)
        _stmt.bindLong(2, from)
        _stmt.bindLong(3, to)
      }, ::__readerOfWeatherHourEntity)
    }
  }

  public override suspend fun lastWeatherFetch(cell: String, from: Long): Long? {
    // MAX over no matching rows still returns one row holding NULL, which becomes null here; the
    // else branch covers a statement that yields no row at all.
    val _sql: String = "SELECT MAX(fetchedAt) FROM weather_hours WHERE cell = ? AND fetchedAt >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, cell)
        _stmt.bindLong(2, from)
        val _result: Long?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAllWeather(): Int {
    val _sql: String = "SELECT COUNT(*) FROM weather_hours"
    return performSuspending(__db, true, false) { _connection ->
      __queryInt(_connection, _sql) {}
    }
  }

  public override suspend fun countWeatherHours(cell: String, from: Long, to: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM weather_hours WHERE cell = ? AND time BETWEEN ? AND ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryInt(_connection, _sql) { _stmt ->
        _stmt.bindText(1, cell)
        _stmt.bindLong(2, from)
        _stmt.bindLong(3, to)
      }
    }
  }

  // ---- Write queries ----

  public override suspend fun finishRoute(routeId: Int, endTime: Long) {
    // Sets endTime for one route, after which it no longer matches the active-route queries that
    // look for endTime IS NULL.
    val _sql: String = "UPDATE routes SET endTime = ? WHERE id = ?"
    return __write(_sql) { _stmt ->
      _stmt.bindLong(1, endTime)
      _stmt.bindLong(2, routeId.toLong())
    }
  }

  public override suspend fun finishOtherActiveRoutes(exceptId: Int, endTime: Long) {
    // Closes every open route except exceptId. Example: with routes 5 and 8 open and exceptId 5,
    // only route 8 gets the endTime.
    val _sql: String = "UPDATE routes SET endTime = ? WHERE endTime IS NULL AND id != ?"
    return __write(_sql) { _stmt ->
      _stmt.bindLong(1, endTime)
      _stmt.bindLong(2, exceptId.toLong())
    }
  }

  public override suspend fun renameRoute(routeId: Int, name: String) {
    val _sql: String = "UPDATE routes SET name = ? WHERE id = ?"
    return __write(_sql) { _stmt ->
      _stmt.bindText(1, name)
      _stmt.bindLong(2, routeId.toLong())
    }
  }

  public override suspend fun deleteMarker(markerId: Int) {
    // Removes only the markers row. note_links rows and linkedNoteId values that refer to it
    // remain until deleteLinksForNote, deleteLinksToLibrary or clearLinksTo run.
    val _sql: String = "DELETE FROM markers WHERE id = ?"
    return __write(_sql) { _stmt -> _stmt.bindLong(1, markerId.toLong()) }
  }

  public override suspend fun deleteLinksForNote(noteId: Int) {
    // Deletes the links that start from noteId.
    val _sql: String = "DELETE FROM note_links WHERE noteId = ?"
    return __write(_sql) { _stmt -> _stmt.bindLong(1, noteId.toLong()) }
  }

  public override suspend fun deleteLinksToLibrary(libraryNoteId: Int) {
    // Deletes the links that point at libraryNoteId, from every note.
    val _sql: String = "DELETE FROM note_links WHERE libraryNoteId = ?"
    return __write(_sql) { _stmt -> _stmt.bindLong(1, libraryNoteId.toLong()) }
  }

  public override suspend fun clearLinksTo(noteId: Int) {
    // Clears linkedNoteId in every marker that pointed at noteId; note_links is not touched.
    val _sql: String = "UPDATE markers SET linkedNoteId = NULL WHERE linkedNoteId = ?"
    return __write(_sql) { _stmt -> _stmt.bindLong(1, noteId.toLong()) }
  }

  public override suspend fun setProximityAlert(markerId: Int, enabled: Boolean) {
    val _sql: String = "UPDATE markers SET proximityAlert = ? WHERE id = ?"
    return __write(_sql) { _stmt ->
      val _tmp: Int = if (enabled) 1 else 0
      _stmt.bindLong(1, _tmp.toLong())
      _stmt.bindLong(2, markerId.toLong())
    }
  }

  public override suspend fun deleteArea(id: Int) {
    val _sql: String = "DELETE FROM areas WHERE id = ?"
    return __write(_sql) { _stmt -> _stmt.bindLong(1, id.toLong()) }
  }

  public override suspend fun reparentCategories(oldParentId: Int, newParentId: Int?) {
    // Moves all direct children of oldParentId under newParentId; a null newParentId is bound as
    // NULL, which leaves them with no parent.
    val _sql: String = "UPDATE categories SET parentId = ? WHERE parentId = ?"
    return __write(_sql) { _stmt ->
      __bindNullableInt(_stmt, 1, newParentId)
      _stmt.bindLong(2, oldParentId.toLong())
    }
  }

  public override suspend fun moveMarkersCategory(oldCategoryId: Int, newCategoryId: Int?) {
    // Moves every marker in oldCategoryId; a null newCategoryId leaves them with no category.
    val _sql: String = "UPDATE markers SET categoryId = ? WHERE categoryId = ?"
    return __write(_sql) { _stmt ->
      __bindNullableInt(_stmt, 1, newCategoryId)
      _stmt.bindLong(2, oldCategoryId.toLong())
    }
  }

  public override suspend fun deleteCategoryRow(categoryId: Int) {
    val _sql: String = "DELETE FROM categories WHERE id = ?"
    return __write(_sql) { _stmt -> _stmt.bindLong(1, categoryId.toLong()) }
  }

  public override suspend fun deletePointsForRoute(routeId: Int) {
    // Each of these statements runs in its own transaction; call them from a transaction member
    // when they must succeed or fail together.
    val _sql: String = "DELETE FROM route_points WHERE routeId = ?"
    return __write(_sql) { _stmt -> _stmt.bindLong(1, routeId.toLong()) }
  }

  public override suspend fun detachMarkersFromRoute(routeId: Int) {
    val _sql: String = "UPDATE markers SET routeId = NULL WHERE routeId = ?"
    return __write(_sql) { _stmt -> _stmt.bindLong(1, routeId.toLong()) }
  }

  public override suspend fun deleteRouteRow(routeId: Int) {
    val _sql: String = "DELETE FROM routes WHERE id = ?"
    return __write(_sql) { _stmt -> _stmt.bindLong(1, routeId.toLong()) }
  }

  public override suspend fun updateRouteStats(routeId: Int, distance: Float, gain: Float, loss: Float) {
    // Overwrites the three totals with the values given; the statement does not add them to the
    // stored ones.
    val _sql: String = "UPDATE routes SET totalDistanceMeters = ?, elevationGain = ?, elevationLoss = ? WHERE id = ?"
    return __write(_sql) { _stmt ->
      _stmt.bindDouble(1, distance.toDouble())
      _stmt.bindDouble(2, gain.toDouble())
      _stmt.bindDouble(3, loss.toDouble())
      _stmt.bindLong(4, routeId.toLong())
    }
  }

  public override suspend fun deleteAllMarkers() {
    // Deletes every marker without a condition; the other deleteAll members below do the same on
    // their own tables.
    val _sql: String = "DELETE FROM markers"
    return __write(_sql) {}
  }

  public override suspend fun deleteAllRoutes() {
    val _sql: String = "DELETE FROM routes"
    return __write(_sql) {}
  }

  public override suspend fun deleteAllPoints() {
    val _sql: String = "DELETE FROM route_points"
    return __write(_sql) {}
  }

  public override suspend fun deleteAllAreas() {
    val _sql: String = "DELETE FROM areas"
    return __write(_sql) {}
  }

  public override suspend fun deleteAllCategories() {
    val _sql: String = "DELETE FROM categories"
    return __write(_sql) {}
  }

  public override suspend fun deleteAllPois() {
    val _sql: String = "DELETE FROM pois"
    return __write(_sql) {}
  }

  public override suspend fun deleteAllLinks() {
    val _sql: String = "DELETE FROM note_links"
    return __write(_sql) {}
  }

  public override suspend fun updateRouteWeather(routeId: Int, json: String) {
    // After this, the route no longer matches routesNeedingWeather, which requires weatherJson IS
    // NULL.
    val _sql: String = "UPDATE routes SET weatherJson = ? WHERE id = ?"
    return __write(_sql) { _stmt ->
      _stmt.bindText(1, json)
      _stmt.bindLong(2, routeId.toLong())
    }
  }

  public override suspend fun updateMarkerWeather(markerId: Int, json: String) {
    // After this, the marker no longer matches notesNeedingWeather.
    val _sql: String = "UPDATE markers SET weatherJson = ? WHERE id = ?"
    return __write(_sql) { _stmt ->
      _stmt.bindText(1, json)
      _stmt.bindLong(2, markerId.toLong())
    }
  }

  public override suspend fun deleteWeatherBefore(before: Long) {
    // Strictly before: a row whose time equals before is kept.
    val _sql: String = "DELETE FROM weather_hours WHERE time < ?"
    return __write(_sql) { _stmt -> _stmt.bindLong(1, before) }
  }

  public override suspend fun deleteAllWeather() {
    val _sql: String = "DELETE FROM weather_hours"
    return __write(_sql) {}
  }

  // ---- Shared statement code ----

  /** Runs one write statement on the writer connection, in a transaction. */
  private suspend fun __write(_sql: String, _bind: (SQLiteStatement) -> Unit): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _bind(_stmt)
      _stmt.step()
    } finally {
      // Closing in finally frees the statement even when binding or stepping throws.
      _stmt.close()
    }
  }

  private fun <T> __queryList(_connection: SQLiteConnection, _sql: String, _bind: (SQLiteStatement) -> Unit, _reader: (SQLiteStatement) -> () -> T): List<T> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _bind(_stmt)
      // Column indexes are looked up once, before the first step; the returned function reads
      // whichever row the statement is currently on.
      val _read: () -> T = _reader(_stmt)
      val _result: MutableList<T> = mutableListOf()
      // A query with no rows gives an empty list, never null.
      while (_stmt.step()) {
        _result.add(_read())
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun <T> __queryOne(_connection: SQLiteConnection, _sql: String, _bind: (SQLiteStatement) -> Unit, _reader: (SQLiteStatement) -> () -> T): T? {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _bind(_stmt)
      val _read: () -> T = _reader(_stmt)
      val _result: T?
      if (_stmt.step()) {
        _result = _read()
      } else {
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun __queryInt(_connection: SQLiteConnection, _sql: String, _bind: (SQLiteStatement) -> Unit): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _bind(_stmt)
      val _result: Int
      if (_stmt.step()) {
        // Narrowing Long to Int keeps the low 32 bits, so a count above Int.MAX_VALUE would wrap.
        _result = _stmt.getLong(0).toInt()
      } else {
        // Reached only when the statement returns no row at all.
        error("The query result was empty, but expected a single row to return a NON-NULL object of type <kotlin.Int>.")
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun __bindNullableInt(statement: SQLiteStatement, index: Int, value: Int?) {
    // A Kotlin null becomes SQL NULL; any other value is widened to Long.
    if (value == null) {
      statement.bindNull(index)
    } else {
      statement.bindLong(index, value.toLong())
    }
  }

  private fun __bindNullableLong(statement: SQLiteStatement, index: Int, value: Long?) {
    if (value == null) {
      statement.bindNull(index)
    } else {
      statement.bindLong(index, value)
    }
  }

  private fun __bindNullableDouble(statement: SQLiteStatement, index: Int, value: Double?) {
    if (value == null) {
      statement.bindNull(index)
    } else {
      statement.bindDouble(index, value)
    }
  }

  private fun __bindNullableText(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) {
      statement.bindNull(index)
    } else {
      statement.bindText(index, value)
    }
  }

  // Entity binders: the column order of the INSERT/UPDATE statements above, starting at 1.

  private fun __bindRouteEntity(statement: SQLiteStatement, entity: RouteEntity) {
    // Index 1 is the id, which the INSERT statements pass through nullif(?, 0) and the UPDATE
    // statements also set.
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.name)
    statement.bindLong(3, entity.startTime)
    __bindNullableLong(statement, 4, entity.endTime)
    // Floats are widened to Double: 1.1f is stored as 1.100000023841858 and reads back as 1.1f
    // through toFloat.
    statement.bindDouble(5, entity.totalDistanceMeters.toDouble())
    statement.bindDouble(6, entity.elevationGain.toDouble())
    statement.bindDouble(7, entity.elevationLoss.toDouble())
    statement.bindText(8, entity.uuid)
    __bindNullableLong(statement, 9, entity.importedAt)
    __bindNullableText(statement, 10, entity.authorId)
    __bindNullableText(statement, 11, entity.authorName)
    __bindNullableText(statement, 12, entity.weatherJson)
    statement.bindLong(13, entity.kind.toLong())
  }

  private fun __bindRoutePointEntity(statement: SQLiteStatement, entity: RoutePointEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindLong(2, entity.routeId.toLong())
    statement.bindDouble(3, entity.latitude)
    statement.bindDouble(4, entity.longitude)
    statement.bindDouble(5, entity.altitude)
    statement.bindLong(6, entity.timestamp)
  }

  private fun __bindMarkerEntity(statement: SQLiteStatement, entity: MarkerEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.note)
    statement.bindDouble(4, entity.latitude)
    statement.bindDouble(5, entity.longitude)
    statement.bindText(6, entity.iconType)
    // mediaUris is a single text value, stored as given.
    statement.bindText(7, entity.mediaUris)
    statement.bindLong(8, entity.timestamp)
    __bindNullableInt(statement, 9, entity.routeId)
    __bindNullableDouble(statement, 10, entity.altitude)
    statement.bindText(11, entity.uuid)
    __bindNullableInt(statement, 12, entity.categoryId)
    // hasLocation is stored as 1 or 0, and so is proximityAlert at index 19.
    val _tmp: Int = if (entity.hasLocation) 1 else 0
    statement.bindLong(13, _tmp.toLong())
    __bindNullableInt(statement, 14, entity.linkedNoteId)
    __bindNullableLong(statement, 15, entity.importedAt)
    __bindNullableText(statement, 16, entity.authorId)
    __bindNullableText(statement, 17, entity.authorName)
    __bindNullableText(statement, 18, entity.weatherJson)
    val _tmp_1: Int = if (entity.proximityAlert) 1 else 0
    statement.bindLong(19, _tmp_1.toLong())
    statement.bindLong(20, entity.seasonMonths.toLong())
  }

  private fun __bindAreaEntity(statement: SQLiteStatement, entity: AreaEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.uuid)
    statement.bindText(3, entity.name)
    // Negative values round-trip: toLong sign-extends, and the reader's toInt takes the low 32
    // bits back.
    statement.bindLong(4, entity.color.toLong())
    statement.bindText(5, entity.points)
    statement.bindLong(6, entity.alertMode.toLong())
    statement.bindLong(7, entity.createdAt)
  }

  private fun __bindCategoryEntity(statement: SQLiteStatement, entity: CategoryEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.icon)
    __bindNullableInt(statement, 4, entity.parentId)
    statement.bindText(5, entity.uuid)
  }

  // Entity readers: each looks its columns up by name once per statement and returns a function
  // that builds the entity from the current row.

  private fun __readerOfRouteEntity(_stmt: SQLiteStatement): () -> RouteEntity {
    // getColumnIndexOrThrow throws when a column is missing from the result, so every query read
    // with this reader must return all of these columns, as SELECT * does.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
    val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
    val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMeters")
    val _columnIndexOfElevationGain: Int = getColumnIndexOrThrow(_stmt, "elevationGain")
    val _columnIndexOfElevationLoss: Int = getColumnIndexOrThrow(_stmt, "elevationLoss")
    val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
    val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
    val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "authorId")
    val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
    val _columnIndexOfWeatherJson: Int = getColumnIndexOrThrow(_stmt, "weatherJson")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    return {
      // Called once per row after step() returned true. Int fields are read as Long and narrowed
      // with toInt, and nullable columns are checked with isNull first.
      RouteEntity(
        id = _stmt.getLong(_columnIndexOfId).toInt(),
        name = _stmt.getText(_columnIndexOfName),
        startTime = _stmt.getLong(_columnIndexOfStartTime),
        endTime = if (_stmt.isNull(_columnIndexOfEndTime)) null else _stmt.getLong(_columnIndexOfEndTime),
        totalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters).toFloat(),
        elevationGain = _stmt.getDouble(_columnIndexOfElevationGain).toFloat(),
        elevationLoss = _stmt.getDouble(_columnIndexOfElevationLoss).toFloat(),
        uuid = _stmt.getText(_columnIndexOfUuid),
        importedAt = if (_stmt.isNull(_columnIndexOfImportedAt)) null else _stmt.getLong(_columnIndexOfImportedAt),
        authorId = if (_stmt.isNull(_columnIndexOfAuthorId)) null else _stmt.getText(_columnIndexOfAuthorId),
        authorName = if (_stmt.isNull(_columnIndexOfAuthorName)) null else _stmt.getText(_columnIndexOfAuthorName),
        weatherJson = if (_stmt.isNull(_columnIndexOfWeatherJson)) null else _stmt.getText(_columnIndexOfWeatherJson),
        kind = _stmt.getLong(_columnIndexOfKind).toInt(),
      )
    }
  }

  private fun __readerOfRoutePointEntity(_stmt: SQLiteStatement): () -> RoutePointEntity {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
    val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
    val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
    val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    return {
      RoutePointEntity(
        id = _stmt.getLong(_columnIndexOfId).toInt(),
        routeId = _stmt.getLong(_columnIndexOfRouteId).toInt(),
        latitude = _stmt.getDouble(_columnIndexOfLatitude),
        longitude = _stmt.getDouble(_columnIndexOfLongitude),
        altitude = _stmt.getDouble(_columnIndexOfAltitude),
        timestamp = _stmt.getLong(_columnIndexOfTimestamp),
      )
    }
  }

  private fun __readerOfMarkerEntity(_stmt: SQLiteStatement): () -> MarkerEntity {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
    val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
    val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
    val _columnIndexOfIconType: Int = getColumnIndexOrThrow(_stmt, "iconType")
    val _columnIndexOfMediaUris: Int = getColumnIndexOrThrow(_stmt, "mediaUris")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
    val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
    val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
    val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
    val _columnIndexOfHasLocation: Int = getColumnIndexOrThrow(_stmt, "hasLocation")
    val _columnIndexOfLinkedNoteId: Int = getColumnIndexOrThrow(_stmt, "linkedNoteId")
    val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
    val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "authorId")
    val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
    val _columnIndexOfWeatherJson: Int = getColumnIndexOrThrow(_stmt, "weatherJson")
    val _columnIndexOfProximityAlert: Int = getColumnIndexOrThrow(_stmt, "proximityAlert")
    val _columnIndexOfSeasonMonths: Int = getColumnIndexOrThrow(_stmt, "seasonMonths")
    return {
      // Nullable columns check isNull before reading; the two booleans are true for any nonzero
      // stored value.
      MarkerEntity(
        id = _stmt.getLong(_columnIndexOfId).toInt(),
        title = _stmt.getText(_columnIndexOfTitle),
        note = _stmt.getText(_columnIndexOfNote),
        latitude = _stmt.getDouble(_columnIndexOfLatitude),
        longitude = _stmt.getDouble(_columnIndexOfLongitude),
        iconType = _stmt.getText(_columnIndexOfIconType),
        mediaUris = _stmt.getText(_columnIndexOfMediaUris),
        timestamp = _stmt.getLong(_columnIndexOfTimestamp),
        routeId = if (_stmt.isNull(_columnIndexOfRouteId)) null else _stmt.getLong(_columnIndexOfRouteId).toInt(),
        altitude = if (_stmt.isNull(_columnIndexOfAltitude)) null else _stmt.getDouble(_columnIndexOfAltitude),
        uuid = _stmt.getText(_columnIndexOfUuid),
        categoryId = if (_stmt.isNull(_columnIndexOfCategoryId)) null else _stmt.getLong(_columnIndexOfCategoryId).toInt(),
        hasLocation = _stmt.getLong(_columnIndexOfHasLocation).toInt() != 0,
        linkedNoteId = if (_stmt.isNull(_columnIndexOfLinkedNoteId)) null else _stmt.getLong(_columnIndexOfLinkedNoteId).toInt(),
        importedAt = if (_stmt.isNull(_columnIndexOfImportedAt)) null else _stmt.getLong(_columnIndexOfImportedAt),
        authorId = if (_stmt.isNull(_columnIndexOfAuthorId)) null else _stmt.getText(_columnIndexOfAuthorId),
        authorName = if (_stmt.isNull(_columnIndexOfAuthorName)) null else _stmt.getText(_columnIndexOfAuthorName),
        weatherJson = if (_stmt.isNull(_columnIndexOfWeatherJson)) null else _stmt.getText(_columnIndexOfWeatherJson),
        proximityAlert = _stmt.getLong(_columnIndexOfProximityAlert).toInt() != 0,
        seasonMonths = _stmt.getLong(_columnIndexOfSeasonMonths).toInt(),
      )
    }
  }

  private fun __readerOfPoiEntity(_stmt: SQLiteStatement): () -> PoiEntity {
    val _columnIndexOfOsmId: Int = getColumnIndexOrThrow(_stmt, "osmId")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
    val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
    val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
    return {
      PoiEntity(
        osmId = _stmt.getText(_columnIndexOfOsmId),
        type = _stmt.getText(_columnIndexOfType),
        name = if (_stmt.isNull(_columnIndexOfName)) null else _stmt.getText(_columnIndexOfName),
        lat = _stmt.getDouble(_columnIndexOfLat),
        lng = _stmt.getDouble(_columnIndexOfLng),
        fetchedAt = _stmt.getLong(_columnIndexOfFetchedAt),
      )
    }
  }

  private fun __readerOfNoteLinkEntity(_stmt: SQLiteStatement): () -> NoteLinkEntity {
    val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
    val _columnIndexOfLibraryNoteId: Int = getColumnIndexOrThrow(_stmt, "libraryNoteId")
    return {
      NoteLinkEntity(
        noteId = _stmt.getLong(_columnIndexOfNoteId).toInt(),
        libraryNoteId = _stmt.getLong(_columnIndexOfLibraryNoteId).toInt(),
      )
    }
  }

  private fun __readerOfAuthorEntity(_stmt: SQLiteStatement): () -> AuthorEntity {
    val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "authorId")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
    return {
      AuthorEntity(
        authorId = _stmt.getText(_columnIndexOfAuthorId),
        name = _stmt.getText(_columnIndexOfName),
        lastSeen = _stmt.getLong(_columnIndexOfLastSeen),
      )
    }
  }

  private fun __readerOfAreaEntity(_stmt: SQLiteStatement): () -> AreaEntity {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
    val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
    val _columnIndexOfAlertMode: Int = getColumnIndexOrThrow(_stmt, "alertMode")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    return {
      AreaEntity(
        id = _stmt.getLong(_columnIndexOfId).toInt(),
        uuid = _stmt.getText(_columnIndexOfUuid),
        name = _stmt.getText(_columnIndexOfName),
        color = _stmt.getLong(_columnIndexOfColor).toInt(),
        points = _stmt.getText(_columnIndexOfPoints),
        alertMode = _stmt.getLong(_columnIndexOfAlertMode).toInt(),
        createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
      )
    }
  }

  private fun __readerOfCategoryEntity(_stmt: SQLiteStatement): () -> CategoryEntity {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
    val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
    val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
    return {
      CategoryEntity(
        id = _stmt.getLong(_columnIndexOfId).toInt(),
        name = _stmt.getText(_columnIndexOfName),
        icon = _stmt.getText(_columnIndexOfIcon),
        parentId = if (_stmt.isNull(_columnIndexOfParentId)) null else _stmt.getLong(_columnIndexOfParentId).toInt(),
        uuid = _stmt.getText(_columnIndexOfUuid),
      )
    }
  }

  private fun __readerOfWeatherHourEntity(_stmt: SQLiteStatement): () -> WeatherHourEntity {
    val _columnIndexOfCell: Int = getColumnIndexOrThrow(_stmt, "cell")
    val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
    val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
    val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
    val _columnIndexOfTemp: Int = getColumnIndexOrThrow(_stmt, "temp")
    val _columnIndexOfFeels: Int = getColumnIndexOrThrow(_stmt, "feels")
    val _columnIndexOfHumidity: Int = getColumnIndexOrThrow(_stmt, "humidity")
    val _columnIndexOfPrecip: Int = getColumnIndexOrThrow(_stmt, "precip")
    val _columnIndexOfPrecipProb: Int = getColumnIndexOrThrow(_stmt, "precipProb")
    val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
    val _columnIndexOfCloud: Int = getColumnIndexOrThrow(_stmt, "cloud")
    val _columnIndexOfPressure: Int = getColumnIndexOrThrow(_stmt, "pressure")
    val _columnIndexOfWind: Int = getColumnIndexOrThrow(_stmt, "wind")
    val _columnIndexOfWindDir: Int = getColumnIndexOrThrow(_stmt, "windDir")
    val _columnIndexOfGust: Int = getColumnIndexOrThrow(_stmt, "gust")
    val _columnIndexOfIsDay: Int = getColumnIndexOrThrow(_stmt, "isDay")
    val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
    return {
      WeatherHourEntity(
        cell = _stmt.getText(_columnIndexOfCell),
        time = _stmt.getLong(_columnIndexOfTime),
        lat = _stmt.getDouble(_columnIndexOfLat),
        lng = _stmt.getDouble(_columnIndexOfLng),
        temp = if (_stmt.isNull(_columnIndexOfTemp)) null else _stmt.getDouble(_columnIndexOfTemp),
        feels = if (_stmt.isNull(_columnIndexOfFeels)) null else _stmt.getDouble(_columnIndexOfFeels),
        humidity = if (_stmt.isNull(_columnIndexOfHumidity)) null else _stmt.getLong(_columnIndexOfHumidity).toInt(),
        precip = if (_stmt.isNull(_columnIndexOfPrecip)) null else _stmt.getDouble(_columnIndexOfPrecip),
        precipProb = if (_stmt.isNull(_columnIndexOfPrecipProb)) null else _stmt.getLong(_columnIndexOfPrecipProb).toInt(),
        code = if (_stmt.isNull(_columnIndexOfCode)) null else _stmt.getLong(_columnIndexOfCode).toInt(),
        cloud = if (_stmt.isNull(_columnIndexOfCloud)) null else _stmt.getLong(_columnIndexOfCloud).toInt(),
        pressure = if (_stmt.isNull(_columnIndexOfPressure)) null else _stmt.getDouble(_columnIndexOfPressure),
        wind = if (_stmt.isNull(_columnIndexOfWind)) null else _stmt.getDouble(_columnIndexOfWind),
        windDir = if (_stmt.isNull(_columnIndexOfWindDir)) null else _stmt.getLong(_columnIndexOfWindDir).toInt(),
        gust = if (_stmt.isNull(_columnIndexOfGust)) null else _stmt.getDouble(_columnIndexOfGust),
        isDay = _stmt.getLong(_columnIndexOfIsDay).toInt() != 0,
        fetchedAt = _stmt.getLong(_columnIndexOfFetchedAt),
      )
    }
  }

  public companion object {
    /**
     * No type converters are needed: every column maps to a Kotlin primitive or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
