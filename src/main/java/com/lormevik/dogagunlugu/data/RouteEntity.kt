package com.lormevik.dogagunlugu.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Defaults are evaluated on every construction, so each new RouteEntity gets a fresh uuid and the
 * current startTime. copy() keeps the existing values.
 */
@Entity(tableName = "routes")
data class RouteEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val startTime: Long = System.currentTimeMillis(),
    val endTime: Long? = null,
    val totalDistanceMeters: Float = 0f,
    val elevationGain: Float = 0f,
    val elevationLoss: Float = 0f,
    // Global benzersiz kimlik; verilmezse rastgele bir UUID atanır
    // (Room PK int kalır).
    val uuid: String = UUID.randomUUID().toString(),
    // İçe aktarıldığında cihaza kaydedilme zamanı. Null = cihazda kendi
    // kaydettiğimiz rota.
    val importedAt: Long? = null,
    // Yolu kaydeden hesabın id'si; bilinmiyorsa null.
    val authorId: String? = null,
    // Yolu kaydeden hesabın adı; bilinmiyorsa null.
    val authorName: String? = null,
    // JSON olarak serileştirilmiş hava durumu; yoksa null.
    val weatherJson: String? = null,
    // Kayıt türü (varsayılan 0).
    val kind: Int = 0
)
