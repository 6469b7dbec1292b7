/*
 * Installs the SQLite change capture that sync reads: the outbox, meta and media tables, plus
 * AFTER INSERT, UPDATE and DELETE triggers that record each local row change in sync_outbox. The
 * Room callback runs install on create and on every open, and IF NOT EXISTS and OR IGNORE make
 * repeats harmless. Every trigger is gated on the applying flag in sync_meta being '0', so writes
 * made while the flag holds any other value are not captured.
 */
package com.lormevik.dogagunlugu.sync

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Eşzamanlama için gereken tablolar ve tetikleyiciler; veritabanı her
 * oluşturulduğunda ve açıldığında idempotent olarak kurulur: outbox + meta +
 * medya tabloları ve yerel satır değişikliklerini sync_outbox'a yazan
 * tetikleyiciler.
 */
object SyncSchema {

    /**
     * Gives a fresh random 32-character hex key each time a trigger writes an outbox row.
     */
    private const val IKEY = "lower(hex(randomblob(16)))"
    private const val NOT_APPLYING = "(SELECT v FROM sync_meta WHERE k = 'applying') = '0'"
    /**
     * The current time in Unix epoch milliseconds, computed in SQL so the triggers can stamp
     * changedAt themselves.
     */
    private const val NOW = "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)"

    val callback: RoomDatabase.Callback = object : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) = install(db)
        override fun onOpen(db: SupportSQLiteDatabase) = install(db)
    }

    fun install(db: SupportSQLiteDatabase) {
        // Keeps one row per entity and uuid: because the triggers use INSERT OR REPLACE, an insert
        // followed by a delete of the same note leaves a single 'delete' row with attempts back at
        // 0.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS sync_outbox (" +
            "entity TEXT NOT NULL, uuid TEXT NOT NULL, op TEXT NOT NULL, " +
            "changedAt INTEGER NOT NULL, ikey TEXT NOT NULL, " +
            "attempts INTEGER NOT NULL DEFAULT 0, lastError TEXT, " +
            "PRIMARY KEY(entity, uuid))"
        )
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_meta (k TEXT PRIMARY KEY NOT NULL, v TEXT)")
        // applying bayrağı yoksa eklenir ve her kurulumda '0' ile başlar,
        // böylece tetikleyicilerin koşulu her zaman okunabilir bir değer bulur.
        db.execSQL("INSERT OR IGNORE INTO sync_meta (k, v) VALUES ('applying', '0')")
        // Forces the flag to '0' on every open, so a '1' left from an earlier session cannot keep
        // change capture switched off.
        db.execSQL("UPDATE sync_meta SET v = '0' WHERE k = 'applying'")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS sync_media (" +
            "name TEXT PRIMARY KEY NOT NULL, state INTEGER NOT NULL, tries INTEGER NOT NULL DEFAULT 0)"
        )

        trigger(db, "markers",    "note",     newId = "NEW.uuid", oldId = "OLD.uuid")
        trigger(db, "routes",     "route",    newId = "NEW.uuid", oldId = "OLD.uuid")
        trigger(db, "categories", "category", newId = "NEW.uuid", oldId = "OLD.uuid")
        trigger(db, "areas",      "area",     newId = "NEW.uuid", oldId = "OLD.uuid")

        // Bağlantılar yerel id'ler yerine iki notun uuid'si ile
        // "noteUuid:libraryNoteUuid" olarak anahtarlanır.
        val linkNew = "(SELECT uuid FROM markers WHERE id = NEW.noteId) || ':' || (SELECT uuid FROM markers WHERE id = NEW.libraryNoteId)"
        val linkOld = "(SELECT uuid FROM markers WHERE id = OLD.noteId) || ':' || (SELECT uuid FROM markers WHERE id = OLD.libraryNoteId)"
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS dg_sync_links_ins AFTER INSERT ON note_links " +
            "WHEN $NOT_APPLYING AND ($linkNew) IS NOT NULL " +
            "BEGIN INSERT OR REPLACE INTO sync_outbox " +
            "(entity, uuid, op, changedAt, ikey, attempts) VALUES " +
            "('link', $linkNew, 'upsert', $NOW, $IKEY, 0); END"
        )
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS dg_sync_links_del AFTER DELETE ON note_links " +
            "WHEN $NOT_APPLYING AND ($linkOld) IS NOT NULL " +
            "BEGIN INSERT OR REPLACE INTO sync_outbox " +
            "(entity, uuid, op, changedAt, ikey, attempts) VALUES " +
            "('link', $linkOld, 'delete', $NOW, $IKEY, 0); END"
        )
    }

    private fun trigger(db: SupportSQLiteDatabase, table: String, entity: String, newId: String, oldId: String) {
        for ((op, id, kind) in listOf(
            Triple("INSERT", newId, "upsert"),
            Triple("UPDATE", newId, "upsert"),
            Triple("DELETE", oldId, "delete"),
        )) {
            // IF NOT EXISTS matches by name only, so editing this SQL does not replace triggers
            // already present in an existing database.
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS dg_sync_${table}_${op.lowercase()} " +
                "AFTER $op ON $table " +
                "WHEN $NOT_APPLYING AND $id IS NOT NULL AND $id <> '' " +
                "BEGIN INSERT OR REPLACE INTO sync_outbox " +
                "(entity, uuid, op, changedAt, ikey, attempts) VALUES " +
                "('$entity', $id, '$kind', $NOW, $IKEY, 0); END"
            )
        }
    }
}
