package com.lormevik.dogagunlugu.data

import androidx.room.Entity

/** Bir doğa notunun bağlı kütüphane notları. */
@Entity(tableName = "note_links", primaryKeys = ["noteId", "libraryNoteId"])
data class NoteLinkEntity(val noteId: Int, val libraryNoteId: Int)
