/*
 * Room row for one point of a route, holding coordinates, altitude and a timestamp that defaults
 * to construction time.
 */
package com.lormevik.dogagunlugu.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a route cascades to its points, and the routeId index avoids full-table scans on
 * lookups and cascades.
 */
@Entity(
    tableName = "route_points",
    foreignKeys = [
        ForeignKey(
            entity = RouteEntity::class,
            parentColumns = ["id"],
            childColumns = ["routeId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("routeId")]
)
data class RoutePointEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val routeId: Int,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val timestamp: Long = System.currentTimeMillis()
)
