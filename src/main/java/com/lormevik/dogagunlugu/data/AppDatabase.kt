/*
 * Defines the Room database over nine entity tables at schema version 5 and hands out one shared
 * instance. Installs still on versions 1 to 4 are upgraded by hand-written migrations that Room
 * chains in order, so a version 2 file goes through 2→3, then 3→4, then 4→5 before it opens. Each
 * step adds columns with defaults or creates tables, then backfills existing rows so stored
 * records survive. getDatabase builds the instance lazily under a lock and registers
 * SyncSchema.callback on it.
 */
package com.lormevik.dogagunlugu.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lormevik.dogagunlugu.sync.SyncSchema

/**
 * The version must equal the end version of the last migration, which is 5 for MIGRATION_4_5.
 * Raising it also needs a new Migration appended to addMigrations below.
 */
@Database(
    entities = [
        MarkerEntity::class,
        RouteEntity::class,
        RoutePointEntity::class,
        CategoryEntity::class,
        NoteLinkEntity::class,
        AuthorEntity::class,
        WeatherHourEntity::class,
        PoiEntity::class,
        AreaEntity::class
    ], 
    version = 5, 
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun mapDao(): MapDao

    companion object {
        /**
         * A write made inside the synchronized block becomes visible to threads that read INSTANCE
         * outside the lock in getDatabase.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // ---- Eski kurulumlar için el yapımı şema migrasyonları ----
        // fallbackToDestructiveMigration() yok: aşağıdaki adımlar kayıtları korur.

        val MIGRATION_1_2 = object : Migration(1, 2) {
            // Adds a route link and altitude to markers and elevation totals to routes, then
            // indexes routeId. It then fills each null endTime with the route's latest point
            // timestamp, or with startTime when the route has no points. For example, points at
            // 1000 and 1500 give an endTime of 1500.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Yol takibi: not ↔ rota bağlantısı, rakım, rota istatistikleri
                db.execSQL("ALTER TABLE markers ADD COLUMN routeId INTEGER")
                db.execSQL("ALTER TABLE markers ADD COLUMN altitude REAL")
                // SQLite rejects ADD COLUMN with NOT NULL unless there is a non-null default.
                // Existing routes therefore start with zero gain and zero loss.
                db.execSQL("ALTER TABLE routes ADD COLUMN elevationGain REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE routes ADD COLUMN elevationLoss REAL NOT NULL DEFAULT 0")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_markers_routeId ON markers(routeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_route_points_routeId ON route_points(routeId)")
                // Eskiden kaydedilen rotalarda endTime null — güvenli bir tahminle doldur
                db.execSQL(
                    "UPDATE routes SET endTime = COALESCE((SELECT MAX(timestamp) FROM " +
                            "route_points WHERE route_points.routeId = routes.id), startTime) " +
                            "WHERE endTime IS NULL"
                )
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // DEFAULT is required because the column is NOT NULL. The UPDATE statements at the
                // end of this step overwrite the empty placeholder.
                db.execSQL("ALTER TABLE markers ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE markers ADD COLUMN categoryId INTEGER")
                // Every existing marker is treated as having a location.
                db.execSQL("ALTER TABLE markers ADD COLUMN hasLocation INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE markers ADD COLUMN linkedNoteId INTEGER")
                db.execSQL("ALTER TABLE routes ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
                // Room checks the migrated table against CategoryEntity when the database opens,
                // so these column names, types and nullability must match that entity.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `categories` (" +
                            "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "`name` TEXT NOT NULL, `icon` TEXT NOT NULL, `parentId` INTEGER, " +
                            "`uuid` TEXT NOT NULL)"
                )
                // Mevcut kayıtlara eşsiz belge kimliği üret
                db.execSQL("UPDATE markers SET uuid = lower(hex(randomblob(16))) WHERE uuid = ''")
                db.execSQL("UPDATE routes SET uuid = lower(hex(randomblob(16))) WHERE uuid = ''")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These marker columns stay null for old rows. The exception is proximityAlert,
                // which starts at 0, just as routes start with a kind of 0.
                db.execSQL("ALTER TABLE markers ADD COLUMN importedAt INTEGER")
                db.execSQL("ALTER TABLE markers ADD COLUMN authorId TEXT")
                db.execSQL("ALTER TABLE markers ADD COLUMN authorName TEXT")
                db.execSQL("ALTER TABLE markers ADD COLUMN weatherJson TEXT")
                db.execSQL("ALTER TABLE markers ADD COLUMN proximityAlert INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE routes ADD COLUMN importedAt INTEGER")
                db.execSQL("ALTER TABLE routes ADD COLUMN authorId TEXT")
                db.execSQL("ALTER TABLE routes ADD COLUMN authorName TEXT")
                db.execSQL("ALTER TABLE routes ADD COLUMN weatherJson TEXT")
                db.execSQL("ALTER TABLE routes ADD COLUMN kind INTEGER NOT NULL DEFAULT 0")
                // The composite primary key allows each note and library-note pair only once. The
                // following INSERT OR IGNORE copies every non-null linkedNoteId and drops any
                // repeated pair, so marker 7 with linkedNoteId 3 becomes the row (7, 3).
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `note_links` (" +
                            "`noteId` INTEGER NOT NULL, `libraryNoteId` INTEGER NOT NULL, " +
                            "PRIMARY KEY(`noteId`, `libraryNoteId`))"
                )
                // Eski tek-değerli linkedNoteId bağlantılarını çok-değerli tabloya taşı
                db.execSQL(
                    "INSERT OR IGNORE INTO note_links (noteId, libraryNoteId) " +
                            "SELECT id, linkedNoteId FROM markers WHERE linkedNoteId IS NOT NULL"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `authors` (" +
                            "`authorId` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                            "`lastSeen` INTEGER NOT NULL, PRIMARY KEY(`authorId`))"
                )
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE markers ADD COLUMN seasonMonths INTEGER NOT NULL DEFAULT 0")
                // The composite key keeps one row per cell and time. The measurement columns are
                // nullable, while isDay and fetchedAt are required.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `weather_hours` (" +
                            "`cell` TEXT NOT NULL, `time` INTEGER NOT NULL, " +
                            "`lat` REAL NOT NULL, `lng` REAL NOT NULL, " +
                            "`temp` REAL, `feels` REAL, `humidity` INTEGER, `precip` REAL, " +
                            "`precipProb` INTEGER, `code` INTEGER, `cloud` INTEGER, " +
                            "`pressure` REAL, `wind` REAL, `windDir` INTEGER, `gust` REAL, " +
                            "`isDay` INTEGER NOT NULL, `fetchedAt` INTEGER NOT NULL, " +
                            "PRIMARY KEY(`cell`, `time`))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pois` (" +
                            "`osmId` TEXT NOT NULL, `type` TEXT NOT NULL, " +
                            "`name` TEXT, `lat` REAL NOT NULL, `lng` REAL NOT NULL, " +
                            "`fetchedAt` INTEGER NOT NULL, PRIMARY KEY(`osmId`))"
                )
                // These columns mirror AreaEntity. Its Kotlin defaults for uuid, alertMode and
                // createdAt are not SQL defaults.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `areas` (" +
                            "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "`uuid` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                            "`color` INTEGER NOT NULL, `points` TEXT NOT NULL, " +
                            "`alertMode` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)"
                )
            }
        }

        /**
         * The unlocked read serves the common case. The second check inside synchronized stops two
         * threads that both passed the first check from building two databases. Using
         * applicationContext keeps the shared instance from holding on to an Activity.
         */
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "doga_gunlugu_db",
                    )
                    // Güvenlik ağı: tanımlı bir migrasyon yoksa yıkıcı yeniden oluşturma
                    // YERİNE uygulamayı açılışta patlatır — yanlışlıkla eksik sürüm
                    // atlamanın verinin üstüne yazma olmasını önler.
                    .addMigrations(
                        MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                    )
                    .addCallback(SyncSchema.callback)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
