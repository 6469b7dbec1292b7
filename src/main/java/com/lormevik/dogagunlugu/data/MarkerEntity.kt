package com.lormevik.dogagunlugu.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Each construction without explicit values stamps the current time and a fresh random uuid, while
 * copy() keeps the existing ones. seasonMonths sets one bit per month; for example, June plus July
 * gives 32 + 64 = 96.
 */
@Entity(tableName = "markers", indices = [Index("routeId")])
data class MarkerEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String,
    val note: String,
    val latitude: Double,
    val longitude: Double,
    val iconType: String,
    val mediaUris: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    // Bu işaretçinin ait olduğu rota. null = rotaya bağlı değil.
    val routeId: Int? = null,
    // Yükseklik. null = yükseklik yok.
    val altitude: Double? = null,
    // Kayda ait benzersiz kimlik.
    val uuid: String = java.util.UUID.randomUUID().toString(),
    // Kayda iliştirilen kategori. null = kategorisiz.
    val categoryId: Int? = null,
    // Kayıt gerçek bir konuma mı sahip? true = konumlu kayıt, false = yalnızca günlük kaydı.
    val hasLocation: Boolean = true,
    // Bağlı günlük notun kimliği. null = bağlı not yok.
    val linkedNoteId: Int? = null,
    // Kaydın içe aktarma zamanı (epoch ms). null = yerel kayıt. Orijinal `timestamp` ayrıca korunur.
    val importedAt: Long? = null,
    // Yazar kimliği ve kullanıcı adı. null = yerel kayıt.
    val authorId: String? = null,
    val authorName: String? = null,
    // Anlık hava durumunun JSON dize hâli. null = hava durumu yok.
    val weatherJson: String? = null,
    // Yaklaşınca hatırlatma bayrağı. false (varsayılan) = uyarı yok.
    val proximityAlert: Boolean = false,
    // Aylar için bit maskesi (bit0=Oca … bit11=Ara). 0 = bilinmiyor.
    val seasonMonths: Int = 0
)
