/*
 * Builds the share form: the chosen kind index picks which list is shown, and selected holds the
 * id of the picked marker or route. The friends list is loaded once on entry and feeds the
 * audience picker that appears only for visibility 1. All form state, including busy and error, is
 * handed to submitShare, which is launched from the share button. The button is enabled only when
 * the chosen kind has the input it needs.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.ui.components.FullScreenPage
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Paylaşım türleri: sunucuya giden anahtar ve sekme adı; 0 (yazı) bir kayda bağlı değildir. */
private val SHARE_KINDS = listOf("text" to "💬 Yazı", "note" to "📍 Not", "route" to "🥾 Rota")

/**
 * Toplulukta paylaş: tür (yazı, not, rota), paylaşılacak kayıt, açıklama, görünürlük (belirli
 * arkadaşlar seçilince kitle), konumu bulanıklaştırma; "Paylaş" [submitShare] ile gönderir.
 */
@Composable
internal fun ShareSheet(
    markers: List<MarkerEntity>,
    routes: List<RouteEntity>,
    onShared: () -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Index into SHARE_KINDS: 0 text, 1 marker, 2 route.
    val kind = remember { mutableIntStateOf(0) }
    // An empty string means nothing is picked.
    val selected = remember { mutableStateOf("") }
    val caption = remember { mutableStateOf("") }
    // Default visibility is index 2 of VIS_LABELS.
    val visibility = remember { mutableIntStateOf(2) }
    val blur = remember { mutableStateOf(false) }
    val audience = remember { mutableStateListOf<String>() }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var friends by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Runs once per entry; any failure leaves the list empty, and only entries whose relation is
    // "friend" are kept.
    LaunchedEffect(Unit) {
        friends = try {
            ApiClient.obj("GET", "/friends").optJSONArray("items").objects().filter { it.optString("relation") == "friend" }
        } catch (e: Exception) { emptyList() }
    }
    FullScreenPage(title = "Toplulukta paylaş", onBack = onBack, onClose = onClose) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Changing the kind clears selected, so an id picked under one kind never carries
                // over to the other.
                SHARE_KINDS.forEachIndexed { i, (_, label) ->
                    FilterChip(
                        selected = kind.intValue == i,
                        onClick = { kind.intValue = i; selected.value = "" },
                        label = { Text(label) },
                    )
                }
            }
            // Kind 0 shows no list, because a text post is not tied to a record.
            when (kind.intValue) {
                // The height cap is required because a lazy list cannot be measured with unbounded
                // height inside the vertically scrolling column.
                1 -> LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    // remember keys the row content on the list and the index, so it is rebuilt
                    // only when either changes, and is then invoked with the item scope and index.
                    items(markers.size, contentType = MarkerContentTypeLambda(NullContentTypeLambda, markers)) { i ->
                        remember(markers, i) { MarkerItemContent(markers, selected) }(this, i)
                    }
                }
                2 -> LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    items(routes.size, contentType = RouteContentTypeLambda(NullRouteContentTypeLambda, routes)) { i ->
                        remember(routes, i) { RouteItemContent(routes, selected) }(this, i)
                    }
                }
            }
            OutlinedTextField(
                value = caption.value, onValueChange = { caption.value = it },
                label = { Text("Açıklama") }, modifier = Modifier.fillMaxWidth(), minLines = 2,
            )
            Text("Kimler görsün?", style = MaterialTheme.typography.titleSmall)
            // The chip index is the visibility value itself, so labels and icons must stay in the
            // same order.
            VIS_LABELS.forEachIndexed { i, label ->
                FilterChip(
                    selected = visibility.intValue == i,
                    onClick = { visibility.intValue = i },
                    label = { Text("${VIS_ICONS[i]} $label") },
                )
            }
            // Only visibility 1 shows the friend picker that fills audience.
            if (visibility.intValue == 1) {
                if (friends.isEmpty()) Text("Seçilecek arkadaşın yok.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                LazyRow {
                    // Keying by friend id keeps each chip's state tied to that friend when the
                    // list changes.
                    items(friends.size, key = ShareSheetItemKey({ (it as JSONObject).optString("id") }, friends)) { i ->
                        remember(friends) { ShareSheetItemContent(friends, audience) }(this, i)
                    }
                }
            }
            // The blur switch appears only for record kinds; for text it is hidden but its value
            // is still passed on.
            if (kind.intValue != 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Konumu bulanıklaştır", Modifier.weight(1f))
                    Switch(checked = blur.value, onCheckedChange = { blur.value = it })
                }
            }
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            // busy is set before launching, so the button is disabled at once and a second tap
            // cannot submit twice.
            Button(
                onClick = {
                    busy.value = true
                    error.value = ""
                    scope.launch {
                        // The kind index maps to the server key, e.g. index 2 sends "route".
                        submitShare(SHARE_KINDS[kind.intValue].first, caption, visibility, blur, audience,
                            kind, selected, context, error, busy, onShared)
                    }
                },
                enabled = !busy.value && (kind.intValue == 0 && caption.value.isNotBlank() || kind.intValue != 0 && selected.value.isNotEmpty()),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy.value) "Paylaşılıyor…" else "Paylaş") }
        }
    }
}
