/*
 * Room row in table pois, keyed by osmId, with type, optional name, coordinates and fetchedAt.
 */
package com.lormevik.dogagunlugu.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pois")
data class PoiEntity(
    @PrimaryKey val osmId: String,
    val type: String,
    val name: String?,
    val lat: Double,
    val lng: Double,
    val fetchedAt: Long
)
