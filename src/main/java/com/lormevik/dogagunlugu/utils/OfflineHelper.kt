/*
 * Wraps MapLibre's OfflineManager to download, list, inspect and delete offline tile regions, and
 * every result is handed to callers on the main thread through one shared main-looper Handler.
 * downloadRegion creates a region with JSON metadata, keeps it in activeRegion and reports
 * progress until the download completes or hits the tile limit. cancelActiveDownload reads and
 * clears that same field, stops the region and removes it through deleteRegion.
 * getDownloadedRegions turns the metadata written at download time back into OfflineRegionInfo, so
 * the key names in both places must match. Failures are turned into fallback callback values
 * rather than thrown.
 */
package com.lormevik.dogagunlugu.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

object OfflineHelper {

    /**
     * Every callback below is posted through this handler, so caller lambdas run on the main
     * thread whichever thread MapLibre calls back on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** Şu anda indirilmekte olan bölge. İndirme başlayınca set edilir; tamamlanınca/iptal edilince null. */
    @Volatile private var activeRegion: OfflineRegion? = null

    /**
     * Verilen koordinat sınırları ve zoom aralığı için harita karoları indirir.
     *
     * @param styleUrl  MapLibre stil/tile URL'si
     * @param bounds    İndirilecek coğrafi alan
     * @param regionName  Kayıt için kısa isim
     * @param minZoom   Başlangıç zoom
     * @param maxZoom   Bitiş zoom
     * @param onProgress  0.0–100.0 arasında yüzde
     * @param onComplete  Başarıyla tamamlandı
     * @param onError     Hata mesajı
     */
    fun downloadRegion(
        context: Context,
        styleUrl: String,
        bounds: LatLngBounds,
        regionName: String,
        styleName: String? = null,
        minZoom: Double,
        maxZoom: Double,
        onProgress: (Double) -> Unit,
        onComplete: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Exceptions raised during setup, such as from getInstance or the definition constructor,
        // go to onError instead of reaching the caller.
        try {
            val offlineManager = OfflineManager.getInstance(context)

            // pixelRatio > 1 → daha yüksek kalite tile'lar
            val pixelRatio = context.resources.displayMetrics.density

            val definition = OfflineTilePyramidRegionDefinition(
                styleUrl,
                bounds,
                minZoom,
                maxZoom,
                pixelRatio
            )

            // getDownloadedRegions reads back the keys written here. STYLE_NAME is left out when
            // styleName is null, and the reader turns a missing key back into null.
            val metadata: ByteArray = JSONObject().apply {
                put("REGION_NAME", regionName)
                put("CREATED_AT", System.currentTimeMillis())
                if (styleName != null) put("STYLE_NAME", styleName)
            }.toString().toByteArray(Charsets.UTF_8)

            offlineManager.createOfflineRegion(definition, metadata, object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {
                    // The region is stored before activation so cancelActiveDownload can reach a
                    // download already in progress. A newer download overwrites this reference.
                    activeRegion = offlineRegion
                    offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                        override fun onStatusChanged(status: OfflineRegionStatus) {
                            // This avoids dividing by zero before the resource count is known. For
                            // example, 250 of 1000 resources gives 25.0.
                            val percentage = if (status.requiredResourceCount > 0) {
                                status.completedResourceCount * 100.0 / status.requiredResourceCount
                            } else 0.0

                            // On completion the region is set inactive and onComplete is posted in
                            // place of a progress value, so this branch never reports 100.0
                            // through onProgress.
                            if (status.isComplete) {
                                offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                                // A later download's reference is left for its own cancel.
                                if (activeRegion === offlineRegion) activeRegion = null
                                mainHandler.post { onComplete() }
                            } else {
                                mainHandler.post { onProgress(percentage) }
                            }
                        }

                        override fun onError(error: OfflineRegionError) {
                            mainHandler.post { onError(error.reason) }
                        }

                        // Bölge çok büyükse veya zoom aralığı çok genişse karo sınırı aşılır;
                        // indirme durdurulur ve kullanıcıya bildirilir.
                        override fun mapboxTileCountLimitExceeded(limit: Long) {
                            // Same cleanup as on completion: the download stops, and the reference
                            // is dropped only if it still points to this region.
                            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                            if (activeRegion === offlineRegion) activeRegion = null
                            mainHandler.post {
                                onError("Karo sınırı aşıldı ($limit). Daha küçük bir alan seçin.")
                            }
                        }
                    })
                    // The observer is attached before activation, so the first status change
                    // already has a listener.
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }

                // A failure to create the region arrives as a plain string and is passed unchanged
                // to the caller's onError.
                override fun onError(error: String) {
                    mainHandler.post { onError(error) }
                }
            })
        } catch (e: Exception) {
            mainHandler.post { onError(e.localizedMessage ?: "Bilinmeyen hata") }
        }
    }

    /**
     * Şu an devam eden indirmeyi durdurur ve o bölgeyi siler. Tamamlanmış bölgeler için çağrılmaz.
     */
    fun cancelActiveDownload(onDone: () -> Unit) {
        // The field is read and cleared first, so a second cancel, or the observer's identity
        // check, finds nothing to act on.
        val region = activeRegion
        activeRegion = null
        // With no active download, onDone runs at once on the calling thread rather than being
        // posted.
        if (region == null) { onDone(); return }
        try {
            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        } catch (_: Exception) { /* zaten durmuş olabilir */ }
        // The deletion result is ignored: onDone is called whether the delete succeeded or failed.
        deleteRegion(region) { onDone() }
    }

    /** Kaydedilmiş tüm bölgelerin listesini döner (isim + oluşturma zamanı). */
    fun getDownloadedRegions(context: Context, onResult: (List<OfflineRegionInfo>) -> Unit) {
        try {
            val offlineManager = OfflineManager.getInstance(context)
            offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>?) {
                    // Each region's metadata is parsed on its own, and unreadable or non-JSON
                    // metadata keeps the defaults, so one bad entry does not drop the list. A null
                    // array gives an empty list.
                    val result = offlineRegions?.map { region ->
                        var name = "Bilinmeyen bölge"
                        var createdAt = 0L
                        var styleName: String? = null
                        try {
                            val json = JSONObject(String(region.metadata, Charsets.UTF_8))
                            name = json.optString("REGION_NAME", name)
                            createdAt = try { json.optLong("CREATED_AT", 0L) } catch (_: Exception) { 0L }
                            // An empty or missing STYLE_NAME becomes null.
                            styleName = json.optString("STYLE_NAME", "").ifEmpty { null }
                        } catch (_: Exception) {}
                        OfflineRegionInfo(region, name, createdAt, styleName)
                    } ?: emptyList()
                    mainHandler.post { onResult(result) }
                }

                override fun onError(error: String) {
                    // Listing failures come back as an empty list, so callers cannot tell an error
                    // apart from having no saved regions.
                    mainHandler.post { onResult(emptyList()) }
                }
            })
        } catch (e: Exception) {
            mainHandler.post { onResult(emptyList()) }
        }
    }

    /** Tamamlanmış bölgenin boyutunu (byte) ve tam olup olmadığını döner. */
    fun regionStatus(region: OfflineRegion, onResult: (completedSize: Long, complete: Boolean) -> Unit) {
        try {
            region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                override fun onStatus(status: OfflineRegionStatus?) {
                    // A size of -1 means unknown, both when status is null and on the error paths
                    // below.
                    val size = status?.completedResourceSize ?: -1L
                    val complete = status?.isComplete ?: false
                    mainHandler.post { onResult(size, complete) }
                }

                override fun onError(error: String?) {
                    mainHandler.post { onResult(-1L, false) }
                }
            })
        } catch (e: Exception) {
            mainHandler.post { onResult(-1L, false) }
        }
    }

    /** Belirtilen bölgeyi siler. onDone(success) callback'i ANA THREAD'de çağrılır. */
    fun deleteRegion(region: OfflineRegion, onDone: (success: Boolean) -> Unit) {
        try {
            region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                // Only onDelete reports true; library errors and thrown exceptions both report
                // false.
                override fun onDelete() { mainHandler.post { onDone(true) } }
                override fun onError(error: String) { mainHandler.post { onDone(false) } }
            })
        } catch (e: Exception) {
            mainHandler.post { onDone(false) }
        }
    }
}
