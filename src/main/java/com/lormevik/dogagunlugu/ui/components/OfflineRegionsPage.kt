/*
 * Drives the offline map screen through three parts. The first is a place search, whose chosen
 * result is reported to the caller. The second downloads the currently visible map bounds through
 * OfflineHelper. The third lists stored regions with size, completeness and a delete action. All
 * state lives in local remember holders. The reload counter is the only refresh trigger: it is
 * bumped after a download finishes, fails or is cancelled, and after a delete, which reruns the
 * effect that re-reads the region list and asks each region for its status. progress doubles as
 * the download flag: null shows the download button, and any number shows the progress bar with a
 * cancel button.
 */
package com.lormevik.dogagunlugu.ui.components

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.ui.map.MapStyleOption
import com.lormevik.dogagunlugu.utils.Geo
import com.lormevik.dogagunlugu.utils.OfflineHelper
import com.lormevik.dogagunlugu.utils.OfflineRegionInfo
import com.lormevik.dogagunlugu.utils.PlaceSearch
import com.lormevik.dogagunlugu.utils.SearchResult
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineRegion

/** Vektör karoların en büyük zoom'u; daha yakın görünümler bu karolardan çizilir. */
private const val MAX_OFFLINE_ZOOM = 14.0

/**
 * Çevrimdışı haritalar: yer arama (seçilen yer haritada iğneyle gösterilir ve harita oraya gider),
 * ekranda görünen alanı o anki vektör katmanla indirme (ilerleme, iptal), indirilen bölgelerin
 * listesi (boyut, haritada göster, sil). Dosya adı OfflinePage.kt değil: derleyicinin bu dosya
 * için üreteceği sınıf, sayfanın parçalarını tutan ComposableSingletons${'$'}OfflinePageKt ile çakışırdı.
 */
@Composable
fun OfflinePage(
    styleUrl: String,
    styleName: String,
    visibleBounds: () -> LatLngBounds?,
    zoom: () -> Double,
    onPlace: (SearchResult) -> Unit,
    onShowRegion: (OfflineRegionInfo) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // null and an empty list mean different things. null means there is nothing to show, because
    // no search has run, a result was picked, or the search failed. An empty list means the search
    // ran and found nothing.
    var results by remember { mutableStateOf<List<SearchResult>?>(null) }
    var searching by remember { mutableStateOf(false) }
    var chosen by remember { mutableStateOf<SearchResult?>(null) }
    var regions by remember { mutableStateOf<List<OfflineRegionInfo>>(emptyList()) }
    // Filled asynchronously, one region at a time, by regionStatus; a region without an entry yet
    // shows "…". Each pair holds the byte size, negative when unknown, and whether the download is
    // complete.
    var sizes by remember { mutableStateOf<Map<OfflineRegion, Pair<Long, Boolean>>>(emptyMap()) }
    // null: indirme yok; aksi halde yüzde.
    var progress by remember { mutableStateOf<Double?>(null) }
    // Holds the region waiting for delete confirmation; a non-null value shows the dialog at the
    // end of the page.
    val toDelete = remember { mutableStateOf<OfflineRegionInfo?>(null) }
    var reload by remember { mutableIntStateOf(0) }

    // Runs on entry and again after each reload increment. It replaces regions with the fresh
    // list. Each status callback builds a new map with sizes + (...), so the state changes and the
    // rows showing "…" recompose with the real value.
    LaunchedEffect(reload) {
        OfflineHelper.getDownloadedRegions(context) { list ->
            regions = list
            list.forEach { info ->
                OfflineHelper.regionStatus(info.region) { size, complete -> sizes = sizes + (info.region to (size to complete)) }
            }
        }
    }

    fun search() {
        // Blank queries are ignored, and so are taps while a search is running, so the search icon
        // and the keyboard action cannot start two searches at once.
        if (query.isBlank() || searching) return
        searching = true
        scope.launch {
            // The suspending search runs in the composition's coroutine scope, so leaving the page
            // cancels it.
            results = PlaceSearch.search(query)
            searching = false
            // A null result from PlaceSearch is reported as a failed search, most likely a network
            // problem.
            if (results == null) Toast.makeText(context, "Arama yapılamadı (internet?)", Toast.LENGTH_SHORT).show()
        }
    }

    fun download() {
        // Bounds are read at tap time, not captured earlier, so the download covers whatever the
        // map shows right now.
        val bounds = visibleBounds()
        if (bounds == null) { Toast.makeText(context, "Harita henüz hazır değil", Toast.LENGTH_SHORT).show(); return }
        // Without a picked place, the region is named after the current date in short form.
        val name = chosen?.name ?: "Bölge ${Geo.formatDateShort(System.currentTimeMillis())}"
        // Set before the download starts, so the button is replaced by the progress row at once
        // and a second download cannot be started from this page.
        progress = 0.0
        // Zoom levels run from the current zoom rounded down, clamped to 0–14, up to 14. Example:
        // zoom 11.7 downloads levels 11 to 14, while zoom 16.2 floors to 16, clamps to 14, and
        // fetches only level 14. Completion and error both clear progress and bump reload, so the
        // list shows the new or partial region.
        OfflineHelper.downloadRegion(
            context, styleUrl, bounds, name, styleName,
            minZoom = floor(zoom()).coerceIn(0.0, MAX_OFFLINE_ZOOM), maxZoom = MAX_OFFLINE_ZOOM,
            onProgress = { progress = it },
            onComplete = {
                progress = null
                reload++
                Toast.makeText(context, "\"$name\" indirildi", Toast.LENGTH_SHORT).show()
            },
            onError = { e ->
                progress = null
                reload++
                Toast.makeText(context, e, Toast.LENGTH_LONG).show()
            },
        )
    }

    FullScreenPage("Çevrimdışı haritalar", onBack, "İnternetsiz kullanmak için bölge indir", onClose) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // --- Yer arama ---
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = `ComposableSingletons$OfflinePageKt`.searchPlaceholder,
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = ::search) { Icon(Icons.Default.Search, contentDescription = "Ara") }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
            )
            if (searching) LinearProgressIndicator(Modifier.fillMaxWidth())
            results?.let { list ->
                if (list.isEmpty()) Text("Sonuç bulunamadı", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Tapping a result stores it as chosen, clears results to hide the list, and hands
                // it to onPlace.
                list.forEach { r ->
                    Column(
                        Modifier.fillMaxWidth().clickable {
                            chosen = r
                            results = null
                            onPlace(r)
                        }.padding(vertical = 6.dp)
                    ) {
                        Text(r.name, fontWeight = FontWeight.SemiBold)
                        // The second line is skipped when the result has no details.
                        if (r.details.isNotEmpty()) Text(r.details, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            chosen?.let { Text("📍 ${it.name} haritada gösteriliyor; indirilecek alan ekrandaki görünümdür.",
                style = MaterialTheme.typography.bodySmall) }

            // --- İndirme ---
            val p = progress
            // The local copy p allows the smart cast to Double, which a delegated state property
            // does not allow.
            if (p == null) {
                Button(onClick = ::download, modifier = Modifier.fillMaxWidth(),
                    content = `ComposableSingletons$OfflinePageKt`.downloadVisibleAreaButtonContent)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        // progress is a percentage: 42.6 shows as %43 in the label and as 0.426 on
                        // the bar.
                        Text("İndiriliyor… %${p.roundToInt()}")
                        LinearProgressIndicator(progress = { (p / 100.0).toFloat() }, modifier = Modifier.fillMaxWidth())
                    }
                    // Cancelling does not clear progress right away; that happens in
                    // OfflineHelper's callback, which also triggers a reload.
                    OutlinedButton(onClick = { OfflineHelper.cancelActiveDownload { progress = null; reload++ } },
                        content = `ComposableSingletons$OfflinePageKt`.cancelButtonContent)
                }
            }
            Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh,
                content = `ComposableSingletons$OfflinePageKt`.offlineLayersInfo)

            // --- İndirilen bölgeler ---
            Text("İndirilen bölgeler", style = MaterialTheme.typography.titleMedium)
            if (regions.isEmpty()) Text("Henüz indirilmiş bölge yok", color = MaterialTheme.colorScheme.onSurfaceVariant)
            regions.forEach { info ->
                Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        Text(info.name, fontWeight = FontWeight.SemiBold)
                        // Example: a complete region of known size shows its human-readable size
                        // followed by " · tamam". A region with a negative size that is still
                        // incomplete shows "boyut bilinmiyor · eksik".
                        val status = sizes[info.region]?.let { (size, complete) ->
                            (if (size >= 0) MediaStorage.humanSize(size) else "boyut bilinmiyor") +
                                (if (complete) " · tamam" else " · eksik")
                        } ?: "…"
                        // The stored style name is shown as its MapStyleOption title when an entry
                        // has that name, and shown raw otherwise. A createdAt of 0 or less is
                        // dropped. listOfNotNull skips the missing parts before joining them with
                        // " · ".
                        Text(listOfNotNull(info.styleName?.let { n -> MapStyleOption.entries.find { it.name == n }?.title ?: n }, info.createdAt.takeIf { it > 0 }?.let { Geo.formatDateShort(it) }, status)
                            .joinToString(" · "), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Row {
                            TextButton(onClick = { onShowRegion(info) },
                                content = `ComposableSingletons$OfflinePageKt`.showOnMapButtonContent)
                            // Only marks the region; the actual delete happens from the
                            // confirmation dialog.
                            TextButton(onClick = { toDelete.value = info },
                                content = `ComposableSingletons$OfflinePageKt`.deleteButtonContent)
                        }
                    }
                }
            }
        }
    }

    // Confirming clears toDelete before deleteRegion is called, so the dialog closes at once while
    // the delete finishes in its callback.
    toDelete.value?.let { info ->
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            title = { Text("Bölge silinsin mi?") },
            text = { Text("\"${info.name}\" çevrimdışı haritalardan silinecek.") },
            confirmButton = {
                TextButton(onClick = {
                    toDelete.value = null
                    OfflineHelper.deleteRegion(info.region) { ok ->
                        if (!ok) Toast.makeText(context, "Silinemedi", Toast.LENGTH_SHORT).show()
                        // reload runs on both success and failure, so the region list is re-read
                        // after either outcome.
                        reload++
                    }
                }, content = `ComposableSingletons$OfflinePageKt`.deleteButtonContent)
            },
            dismissButton = {
                TextButton(onClick = { toDelete.value = null },
                    content = `ComposableSingletons$OfflinePageKt`.cancelButtonContent)
            },
        )
    }
}
