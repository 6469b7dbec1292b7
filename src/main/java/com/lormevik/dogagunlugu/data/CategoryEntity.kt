package com.lormevik.dogagunlugu.data

import java.util.UUID

/**
 * Unless supplied, each new instance gets a fresh random uuid.
 */
data class CategoryEntity(
    val id: Int = 0,
    val name: String,
    val icon: String = "📁",
    val parentId: Int? = null,  // Alt kategori için parent ID
    val uuid: String = UUID.randomUUID().toString()
)
