/*
 * Stores one category as a Room row; parentId nests it under another category's id.
 */
package com.lormevik.dogagunlugu.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Room assigns the key on insert while id stays at its default of 0.
 */
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val icon: String = "📁",
    val parentId: Int? = null,  // Alt kategori için parent ID
    val uuid: String = UUID.randomUUID().toString()
)
