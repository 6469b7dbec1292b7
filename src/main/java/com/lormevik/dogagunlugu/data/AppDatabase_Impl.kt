/*
 * Defines the SQLite schema for Room as nine tables and supplies the app's single MapDao. Room
 * uses the delegate from createOpenDelegate when it opens the database file. That delegate creates
 * every table on a fresh file and drops them all for a destructive rebuild. After creation or
 * migration, it checks that each live table matches the expected shape column by column.
 * createInvalidationTracker and clearAllTables list the same nine table names, so change
 * notifications and full wipes reach every table. The DAO is built on the first mapDao call and
 * the same instance is returned afterwards.
 */
package com.lormevik.dogagunlugu.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "WildcardImport"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so threads that call mapDao at the same time still
   * share one MapDao_Impl. Passing this ties the DAO to this database instance.
   */
  private val mapDaoHolder: Lazy<MapDao> = lazy {
    MapDao_Impl(this)
  }

  /**
   * Room asks for this delegate once, while it sets up the database. The delegate is the only
   * route by which table creation, destructive drops, migration hooks and schema validation reach
   * the connection.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version (5) and two identity hashes. Room compares the stored
    // hash with the first one to tell whether the file's schema is the one this class expects.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "cbfa2a5c614adec7d7599e5f13ee9cf9", "62270e57fabf26d176726345e7105bb3") {
      // Runs on a database with no schema yet, and again after dropAllTables in a destructive
      // rebuild. IF NOT EXISTS keeps a second run from failing on tables that already exist.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Nullable columns such as routeId, altitude, categoryId and weatherJson have no NOT NULL
        // here. onValidateSchema must mark the same columns with notNull false to match.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `markers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `note` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `iconType` TEXT NOT NULL, `mediaUris` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `routeId` INTEGER, `altitude` REAL, `uuid` TEXT NOT NULL, `categoryId` INTEGER, `hasLocation` INTEGER NOT NULL, `linkedNoteId` INTEGER, `importedAt` INTEGER, `authorId` TEXT, `authorName` TEXT, `weatherJson` TEXT, `proximityAlert` INTEGER NOT NULL, `seasonMonths` INTEGER NOT NULL)")
        // A plain, non-unique index on routeId, so many markers may share one route. Validation
        // expects exactly this index name and column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_markers_routeId` ON `markers` (`routeId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `routes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER, `totalDistanceMeters` REAL NOT NULL, `elevationGain` REAL NOT NULL, `elevationLoss` REAL NOT NULL, `uuid` TEXT NOT NULL, `importedAt` INTEGER, `authorId` TEXT, `authorName` TEXT, `weatherJson` TEXT, `kind` INTEGER NOT NULL)")
        // routeId here is NOT NULL, unlike in markers, so every stored point has a route value.
        // Its index below serves lookups of all points for one route.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `route_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `routeId` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_points_routeId` ON `route_points` (`routeId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `parentId` INTEGER, `uuid` TEXT NOT NULL)")
        // The two-column primary key allows each noteId and libraryNoteId pair only once.
        // Inserting the same pair a second time violates the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `note_links` (`noteId` INTEGER NOT NULL, `libraryNoteId` INTEGER NOT NULL, PRIMARY KEY(`noteId`, `libraryNoteId`))")
        // authorId is a TEXT primary key rather than an autoincrement integer, so rows are
        // identified by the id string the caller supplies.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `authors` (`authorId` TEXT NOT NULL, `name` TEXT NOT NULL, `lastSeen` INTEGER NOT NULL, PRIMARY KEY(`authorId`))")
        // The key (cell, time) holds at most one row per cell per time value. All weather
        // measurements are nullable, while isDay and fetchedAt must always be present.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `weather_hours` (`cell` TEXT NOT NULL, `time` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `temp` REAL, `feels` REAL, `humidity` INTEGER, `precip` REAL, `precipProb` INTEGER, `code` INTEGER, `cloud` INTEGER, `pressure` REAL, `wind` REAL, `windDir` INTEGER, `gust` REAL, `isDay` INTEGER NOT NULL, `fetchedAt` INTEGER NOT NULL, PRIMARY KEY(`cell`, `time`))")
        // Rows are keyed by the text osmId, and name may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pois` (`osmId` TEXT NOT NULL, `type` TEXT NOT NULL, `name` TEXT, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `fetchedAt` INTEGER NOT NULL, PRIMARY KEY(`osmId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `areas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `name` TEXT NOT NULL, `color` INTEGER NOT NULL, `points` TEXT NOT NULL, `alertMode` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        // room_master_table lives outside the nine entity tables. dropAllTables never drops it,
        // and none of the table lists below include it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed row id 42 overwrites the stored hash rather than adding a
        // row. The string matches the first hash given to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cbfa2a5c614adec7d7599e5f13ee9cf9')")
      }

      // Drops the nine entity tables but not room_master_table. When createAllTables follows, it
      // rewrites the hash row in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `markers`")
        connection.execSQL("DROP TABLE IF EXISTS `routes`")
        connection.execSQL("DROP TABLE IF EXISTS `route_points`")
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
        connection.execSQL("DROP TABLE IF EXISTS `note_links`")
        connection.execSQL("DROP TABLE IF EXISTS `authors`")
        connection.execSQL("DROP TABLE IF EXISTS `weather_hours`")
        connection.execSQL("DROP TABLE IF EXISTS `pois`")
        connection.execSQL("DROP TABLE IF EXISTS `areas`")
      }

      // Left empty, so nothing extra happens after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      // Hooks the invalidation tracker to this connection when the database opens, so writes to
      // tracked tables can reach observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Room calls this before migrations run. It clears the triggers Room uses to keep
      // full-text-search tables in sync, so migration SQL does not fire them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Left empty, so migrations finish with no follow-up work here.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Checks the nine tables in a fixed order: markers, routes, route_points, categories,
      // note_links, authors, weather_hours, pois, areas. For each one it builds the expected
      // TableInfo, reads the live one from the connection and compares them with equals. At the
      // first mismatch it returns a failure, and the tables after it are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMarkers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, notNull, primary key position, default
        // value and origin. Position 1 marks id as the sole key column, 0 means not part of the
        // key, and null means no default.
        _columnsMarkers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("iconType", TableInfo.Column("iconType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("mediaUris", TableInfo.Column("mediaUris", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false is required because routeId was created without NOT NULL. If the two
        // disagree, equals fails and markers is reported as mismatched.
        _columnsMarkers.put("routeId", TableInfo.Column("routeId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("altitude", TableInfo.Column("altitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("uuid", TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("categoryId", TableInfo.Column("categoryId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("hasLocation", TableInfo.Column("hasLocation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("linkedNoteId", TableInfo.Column("linkedNoteId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("importedAt", TableInfo.Column("importedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("authorId", TableInfo.Column("authorId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("authorName", TableInfo.Column("authorName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("weatherJson", TableInfo.Column("weatherJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("proximityAlert", TableInfo.Column("proximityAlert", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMarkers.put("seasonMonths", TableInfo.Column("seasonMonths", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // markers has no foreign keys, so an empty set is expected. A live table with any foreign
        // key would fail the comparison.
        val _foreignKeysMarkers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMarkers: MutableSet<TableInfo.Index> = mutableSetOf()
        // The arguments are name, unique false, the indexed columns and their sort orders. These
        // match the CREATE INDEX statement in createAllTables.
        _indicesMarkers.add(TableInfo.Index("index_markers_routeId", false, listOf("routeId"), listOf("ASC")))
        val _infoMarkers: TableInfo = TableInfo("markers", _columnsMarkers, _foreignKeysMarkers, _indicesMarkers)
        // read returns the live table's columns, foreign keys and indices so the equals comparison
        // can cover all three.
        val _existingMarkers: TableInfo = read(connection, "markers")
        if (!_infoMarkers.equals(_existingMarkers)) {
          // The message names the table and its entity class, then prints the expected and found
          // descriptions, which shows a maintainer where the two differ.
          return RoomOpenDelegate.ValidationResult(false, "markers(com.lormevik.dogagunlugu.data.MarkerEntity).\n Expected:\n${_infoMarkers}\n Found:\n${_existingMarkers}")
        }
        val _columnsRoutes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRoutes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("endTime", TableInfo.Column("endTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("totalDistanceMeters", TableInfo.Column("totalDistanceMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("elevationGain", TableInfo.Column("elevationGain", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("elevationLoss", TableInfo.Column("elevationLoss", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("uuid", TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("importedAt", TableInfo.Column("importedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("authorId", TableInfo.Column("authorId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("authorName", TableInfo.Column("authorName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("weatherJson", TableInfo.Column("weatherJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // kind is NOT NULL in CREATE TABLE, so notNull is true here to match.
        _columnsRoutes.put("kind", TableInfo.Column("kind", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRoutes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // routes has no index, so any index added to the live table without updating this set
        // fails validation.
        val _indicesRoutes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRoutes: TableInfo = TableInfo("routes", _columnsRoutes, _foreignKeysRoutes, _indicesRoutes)
        val _existingRoutes: TableInfo = read(connection, "routes")
        if (!_infoRoutes.equals(_existingRoutes)) {
          return RoomOpenDelegate.ValidationResult(false, "routes(com.lormevik.dogagunlugu.data.RouteEntity).\n Expected:\n${_infoRoutes}\n Found:\n${_existingRoutes}")
        }
        val _columnsRoutePoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRoutePoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull true matches the NOT NULL on route_points.routeId. The same-named column in
        // markers is nullable.
        _columnsRoutePoints.put("routeId", TableInfo.Column("routeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("altitude", TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRoutePoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRoutePoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRoutePoints.add(TableInfo.Index("index_route_points_routeId", false, listOf("routeId"), listOf("ASC")))
        val _infoRoutePoints: TableInfo = TableInfo("route_points", _columnsRoutePoints, _foreignKeysRoutePoints, _indicesRoutePoints)
        val _existingRoutePoints: TableInfo = read(connection, "route_points")
        if (!_infoRoutePoints.equals(_existingRoutePoints)) {
          return RoomOpenDelegate.ValidationResult(false, "route_points(com.lormevik.dogagunlugu.data.RoutePointEntity).\n Expected:\n${_infoRoutePoints}\n Found:\n${_existingRoutePoints}")
        }
        val _columnsCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCategories.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // parentId is the only nullable column in categories.
        _columnsCategories.put("parentId", TableInfo.Column("parentId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("uuid", TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories)
        val _existingCategories: TableInfo = read(connection, "categories")
        if (!_infoCategories.equals(_existingCategories)) {
          return RoomOpenDelegate.ValidationResult(false, "categories(com.lormevik.dogagunlugu.data.CategoryEntity).\n Expected:\n${_infoCategories}\n Found:\n${_existingCategories}")
        }
        val _columnsNoteLinks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 and 2 encode the composite key order (noteId, libraryNoteId). Swapping them
        // would no longer match PRIMARY KEY(noteId, libraryNoteId).
        _columnsNoteLinks.put("noteId", TableInfo.Column("noteId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteLinks.put("libraryNoteId", TableInfo.Column("libraryNoteId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoteLinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNoteLinks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNoteLinks: TableInfo = TableInfo("note_links", _columnsNoteLinks, _foreignKeysNoteLinks, _indicesNoteLinks)
        val _existingNoteLinks: TableInfo = read(connection, "note_links")
        if (!_infoNoteLinks.equals(_existingNoteLinks)) {
          return RoomOpenDelegate.ValidationResult(false, "note_links(com.lormevik.dogagunlugu.data.NoteLinkEntity).\n Expected:\n${_infoNoteLinks}\n Found:\n${_existingNoteLinks}")
        }
        val _columnsAuthors: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // A TEXT column at key position 1 matches PRIMARY KEY(authorId) in the CREATE statement.
        _columnsAuthors.put("authorId", TableInfo.Column("authorId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthors.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthors.put("lastSeen", TableInfo.Column("lastSeen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAuthors: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAuthors: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAuthors: TableInfo = TableInfo("authors", _columnsAuthors, _foreignKeysAuthors, _indicesAuthors)
        val _existingAuthors: TableInfo = read(connection, "authors")
        if (!_infoAuthors.equals(_existingAuthors)) {
          return RoomOpenDelegate.ValidationResult(false, "authors(com.lormevik.dogagunlugu.data.AuthorEntity).\n Expected:\n${_infoAuthors}\n Found:\n${_existingAuthors}")
        }
        val _columnsWeatherHours: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // cell at position 1 and time at 2 match PRIMARY KEY(cell, time). Both are notNull, while
        // the readings that follow are nullable.
        _columnsWeatherHours.put("cell", TableInfo.Column("cell", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("time", TableInfo.Column("time", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("temp", TableInfo.Column("temp", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("feels", TableInfo.Column("feels", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("humidity", TableInfo.Column("humidity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("precip", TableInfo.Column("precip", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("precipProb", TableInfo.Column("precipProb", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("code", TableInfo.Column("code", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("cloud", TableInfo.Column("cloud", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("pressure", TableInfo.Column("pressure", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("wind", TableInfo.Column("wind", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("windDir", TableInfo.Column("windDir", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("gust", TableInfo.Column("gust", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // isDay and fetchedAt are the only notNull columns besides the key and coordinates,
        // matching their NOT NULL in the CREATE statement.
        _columnsWeatherHours.put("isDay", TableInfo.Column("isDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeatherHours.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWeatherHours: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWeatherHours: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWeatherHours: TableInfo = TableInfo("weather_hours", _columnsWeatherHours, _foreignKeysWeatherHours, _indicesWeatherHours)
        val _existingWeatherHours: TableInfo = read(connection, "weather_hours")
        if (!_infoWeatherHours.equals(_existingWeatherHours)) {
          return RoomOpenDelegate.ValidationResult(false, "weather_hours(com.lormevik.dogagunlugu.data.WeatherHourEntity).\n Expected:\n${_infoWeatherHours}\n Found:\n${_existingWeatherHours}")
        }
        val _columnsPois: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // osmId holds key position 1 as a TEXT column, matching PRIMARY KEY(osmId).
        _columnsPois.put("osmId", TableInfo.Column("osmId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPois.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // name is the only nullable pois column.
        _columnsPois.put("name", TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPois.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPois.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPois.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPois: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPois: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPois: TableInfo = TableInfo("pois", _columnsPois, _foreignKeysPois, _indicesPois)
        val _existingPois: TableInfo = read(connection, "pois")
        if (!_infoPois.equals(_existingPois)) {
          return RoomOpenDelegate.ValidationResult(false, "pois(com.lormevik.dogagunlugu.data.PoiEntity).\n Expected:\n${_infoPois}\n Found:\n${_existingPois}")
        }
        val _columnsAreas: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAreas.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAreas.put("uuid", TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAreas.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAreas.put("color", TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // points is a single non-null TEXT column.
        _columnsAreas.put("points", TableInfo.Column("points", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAreas.put("alertMode", TableInfo.Column("alertMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAreas.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAreas: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAreas: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAreas: TableInfo = TableInfo("areas", _columnsAreas, _foreignKeysAreas, _indicesAreas)
        val _existingAreas: TableInfo = read(connection, "areas")
        if (!_infoAreas.equals(_existingAreas)) {
          return RoomOpenDelegate.ValidationResult(false, "areas(com.lormevik.dogagunlugu.data.AreaEntity).\n Expected:\n${_infoAreas}\n Found:\n${_existingAreas}")
        }
        // Reached only when all nine live tables equal their expected descriptions. The null
        // message means there is nothing to report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tracks the same nine tables that createAllTables creates. The shadow-table and view maps are
   * empty, so no FTS or view names are mapped onto them.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // A table left out of this list would not notify observers when its rows change.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "markers", "routes", "route_points", "categories", "note_links", "authors", "weather_hours", "pois", "areas")
  }

  /**
   * Deletes the rows of all nine tables but keeps the tables themselves. The false argument tells
   * performClear that no foreign keys need handling, which fits the empty foreign-key sets in
   * onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "markers", "routes", "route_points", "categories", "note_links", "authors", "weather_hours", "pois", "areas")
  }

  /**
   * Maps each DAO class to the type converters it needs, so Room can check them before use. MapDao
   * is the only DAO listed, and MapDao_Impl reports its own converter list.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MapDao::class, MapDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration specs are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so Room gets no automatic migrations from here. Moving between schema
   * versions relies on whatever migrations the database builder is given.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call builds the DAO through mapDaoHolder, and later calls return that same instance.
   */
  public override fun mapDao(): MapDao = mapDaoHolder.value
}
