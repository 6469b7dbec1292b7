package com.lormevik.dogagunlugu.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Bilinen yazarlar: kimlik, ad ve son görülme zamanı.
@Entity(tableName = "authors")
data class AuthorEntity(
    @PrimaryKey val authorId: String,
    val name: String,
    val lastSeen: Long = System.currentTimeMillis(),
)
