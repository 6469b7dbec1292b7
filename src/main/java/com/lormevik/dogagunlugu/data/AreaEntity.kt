package com.lormevik.dogagunlugu.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/** Çizili bölge / sanal sınır: çokgen olarak kaydedilir, giriş-çıkışta uyarır. */
@Entity(tableName = "areas")
data class AreaEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val uuid: String = UUID.randomUUID().toString(),
    val name: String,
    val color: Int,
    val points: String,
    val alertMode: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
