package com.lormevik.dogagunlugu.data

/** Bir doğa notunun bağlı kütüphane notları. */
data class NoteLinkEntity(val noteId: Int, val libraryNoteId: Int)
