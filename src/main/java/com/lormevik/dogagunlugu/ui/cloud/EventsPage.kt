/*
 * Builds the group-event screens: a list fetched from /events, a detail view and an editor, all
 * working on JSON objects from ApiClient. EventsPage switches between them with early returns: a
 * non-null editing object shows the editor, otherwise an openId found in the loaded list shows
 * that event's detail, otherwise the list is shown. Edits, invites and deletes report back through
 * callbacks that bump a reload counter, which re-runs the list fetch, so the detail is looked up
 * again in the new list. The editor turns its text fields into a request body and passes saving to
 * saveEventEditor.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.AppMode
import com.lormevik.dogagunlugu.ui.components.FullScreenPage
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat

/** Editörün tarih alanının biçimi. */
private const val DATE_PATTERN = "dd.MM.yyyy HH:mm"

/**
 * "Etkinlikler (plan)": sahibi ya da davetlisi olunan grup etkinlikleri; bir kart detayı açar,
 * "Yeni etkinlik" editörü açar. Detayda sahibi düzenler, arkadaş davet eder ve siler.
 */
@Composable
fun EventsPage(routes: List<RouteEntity>, onOpenAccount: () -> Unit, onBack: () -> Unit, onClose: () -> Unit) {
    val account by AccountStore.account.collectAsState()
    val mode by AccountStore.mode.collectAsState()
    val openId = remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var items by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Both the fetch and the page content depend on this single flag. Signing out stops further
    // fetches, but items loaded earlier stay in memory.
    val signedIn = mode == AppMode.ACCOUNT && account != null
    // Keyed on sign-in and the reload counter, so every change that bumps the counter re-fetches
    // the whole list.
    LaunchedEffect(signedIn, reload) {
        if (!signedIn) return@LaunchedEffect
        try {
            // A success clears any earlier error; a failure keeps the old list.
            items = ApiClient.obj("GET", "/events").optJSONArray("items").objects(); error = null
        } catch (e: Exception) {
            error = ApiClient.friendly(e)
        }
    }
    // The editor takes precedence over the detail and the list. After a save, the saved id becomes
    // the open id, so its detail opens once the reloaded list contains that event.
    editing?.let { ev ->
        EventEditor(ev, routes, onSaved = { saved -> editing = null; openId.value = saved.optString("id"); reload++ },
            onBack = { editing = null }, onClose = onClose)
        return
    }
    // The detail is found by id in the current list instead of being held as its own object. If
    // the id is absent, because it is not loaded yet or was deleted, the list is shown.
    items?.firstOrNull { it.optString("id") == openId.value }?.let { ev ->
        EventDetail(ev, onEdit = { editing = ev }, onChanged = { reload++ },
            onDeleted = { openId.value = null; reload++ }, onBack = { openId.value = null }, onClose = onClose)
        return
    }
    FullScreenPage(title = "Etkinlikler", subtitle = "Grup planları", onBack = onBack, onClose = onClose) {
        if (!signedIn) {
            NeedAccount(onOpenAccount)
            return@FullScreenPage
        }
        Column(Modifier.fillMaxSize()) {
            // An empty object means a new event: it has no id, so the editor titles itself for
            // creation and sends no id.
            Button(onClick = { editing = JSONObject() }, modifier = Modifier.fillMaxWidth().padding(12.dp)) { Text("Yeni etkinlik") }
            error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            val list = items.orEmpty()
            if (items != null && list.isEmpty()) EmptyState("📅", "Henüz etkinlik yok. Bir rota seçip arkadaşlarınla plan yap.")
            LazyColumn(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
            ) {
                items(list.size, contentType = EventsPageContentTypes(EventsPageNoContentType, list)) { i -> EventsPageItem(i, list, openId) }
            }
        }
    }
}

/**
 * Shows one event read-only from its JSON. Edit, invite and delete are offered only when the event
 * is flagged mine, and invite and delete each run through a dialog.
 */
@Composable
private fun EventDetail(
    ev: JSONObject, onEdit: () -> Unit, onChanged: () -> Unit, onDeleted: () -> Unit, onBack: () -> Unit, onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    // An empty string means there is no invite error.
    val inviteError = remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    var inviting by remember { mutableStateOf<List<JSONObject>?>(null) }
    // Picked friend ids outlive closing the invite dialog. Only the block handed to sendInvite
    // clears them.
    val picked = remember { mutableStateListOf<String>() }
    val mine = ev.optBoolean("mine")
    FullScreenPage(title = ev.optString("title"), subtitle = "Etkinlik", onBack = onBack, onClose = onClose) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusPill(ev.optInt("status"))
                // If there is no owner object, the label is followed by an empty name.
                Text("Düzenleyen: " + (ev.optJSONObject("owner")?.optString("displayName") ?: ""), style = MaterialTheme.typography.bodySmall)
            }
            // When lng yields nothing for the start time, the undetermined-date text is shown.
            Text(ev.lng("startAt")?.let { fmtDate(it) } ?: "Tarih belirsiz")
            // A missing gain reads as NaN from optDouble, and toInt turns NaN into 0, so the line
            // then shows ↑0 m.
            ev.optJSONObject("route")?.let { r ->
                Text("🧭 ${r.optString("name")} · ${fmtDistance(r.optDouble("distance"))} · ↑${r.optDouble("gain").toInt()} m")
            }
            ev.lng("estimatedMs")?.let { Text("⏱ Tahmini ${fmtDuration(it)}") }
            val checklist = ev.optJSONArray("items").objects()
            if (checklist.isNotEmpty()) {
                Text("Hazırlık listesi", fontWeight = FontWeight.SemiBold)
                checklist.forEach { Text((if (it.optBoolean("checked")) "☑ " else "☐ ") + it.optString("text")) }
            }
            val invitees = ev.optJSONArray("invitees").objects()
            Text("Davetliler", fontWeight = FontWeight.SemiBold)
            // With no invitees the joined text is empty, so ifEmpty swaps in the placeholder.
            Text(invitees.joinToString { it.optString("displayName") }.ifEmpty { "Henüz kimse davet edilmedi." })
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (mine) {
                OutlinedButton(onClick = onEdit, modifier = Modifier.fillMaxWidth()) { Text("Düzenle") }
                OutlinedButton(onClick = {
                    scope.launch {
                        // Only entries whose relation is friend are offered. A failed fetch sets
                        // the error and leaves inviting null, so the dialog stays closed.
                        inviting = try {
                            ApiClient.obj("GET", "/friends").optJSONArray("items").objects().filter { it.optString("relation") == "friend" }
                        } catch (e: Exception) { error.value = ApiClient.friendly(e); null }
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Arkadaş davet et") }
                TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Etkinliği sil", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
    // The dialog is open while the friend list is non-null; dismissing it sets the list back to
    // null.
    inviting?.let { friends ->
        AlertDialog(
            onDismissRequest = { inviting = null },
            title = { Text("Arkadaş davet et") },
            text = {
                Column {
                    if (friends.isEmpty()) Text("Davet edilecek arkadaşın yok.")
                    friends.forEach { f ->
                        val id = f.optString("id")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A checkbox reports true only when it is unticked, so one friend's id
                            // is never added twice.
                            Checkbox(checked = id in picked, onCheckedChange = { if (it) picked.add(id) else picked.remove(id) })
                            Text(f.optString("displayName"))
                        }
                    }
                    if (inviteError.value.isNotEmpty()) Text(inviteError.value, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(enabled = picked.isNotEmpty(), onClick = {
                    scope.launch { sendInvite(ev.optString("id"), picked, inviteError) { inviting = null; picked.clear(); onChanged() } }
                }) { Text("Davet gönder") }
            },
            dismissButton = { TextButton(onClick = { inviting = null }) { Text("Vazgeç") } },
        )
    }
    // Delete asks for confirmation first. The dialog closes before the request starts, and
    // deleteEventDetail gets onDeleted and the error state.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Etkinlik silinsin mi?") },
            text = { Text("\"${ev.optString("title")}\" davetlilerin listesinden de kalkar.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { deleteEventDetail(ev.optString("id"), onDeleted, error) }
                }) { Text("Sil") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Vazgeç") } },
        )
    }
}

/** Yeni etkinlik ya da düzenleme (ev boş değilse): ad, tarih, durum, rota, tahmini süre, hazırlık listesi. */
@Composable
private fun EventEditor(ev: JSONObject, routes: List<RouteEntity>, onSaved: (JSONObject) -> Unit, onBack: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Fields are seeded from ev once and then edited locally; the shown code never writes back
    // into ev.
    var title by remember { mutableStateOf(ev.optString("title")) }
    // An existing start time is shown in the same pattern the save button parses, so an unchanged
    // field saves the same minute.
    var date by remember { mutableStateOf(ev.lng("startAt")?.let { SimpleDateFormat(DATE_PATTERN, TR).format(it) } ?: "") }
    // Status is an index into EVENT_STATUS. A new event starts at 0 because optInt returns 0 for a
    // missing key.
    var status by remember { mutableIntStateOf(ev.optInt("status")) }
    val routeId = remember { mutableStateOf(ev.optJSONObject("route")?.optString("uuid") ?: "") }
    // Milliseconds become hours with one decimal, truncated by integer division: 5,500,000 /
    // 360,000 = 15, then 15 / 10.0 = 1.5.
    var hours by remember { mutableStateOf(ev.lng("estimatedMs")?.let { (it / 360_000 / 10.0).toString() } ?: "") }
    // The old checklist is kept so that saving can carry over which items were ticked.
    val oldItems = ev.optJSONArray("items").objects()
    var checklist by remember { mutableStateOf(oldItems.joinToString("\n") { it.optString("text") }) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Whether ev has an id decides both this title and whether an id goes into the saved body.
    FullScreenPage(title = if (ev.has("id")) "Etkinliği düzenle" else "Yeni etkinlik", onBack = onBack, onClose = onClose) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(title, { title = it }, label = { Text("Etkinlik adı") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(date, { date = it }, label = { Text("Tarih ($DATE_PATTERN)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The chips are split into the first three labels and the rest. The second row
                // adds 3, so status stays an absolute index.
                EVENT_STATUS.take(3).forEachIndexed { i, s -> FilterChip(status == i, { status = i }, { Text(s) }) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                EVENT_STATUS.drop(3).forEachIndexed { i, s -> FilterChip(status == i + 3, { status = i + 3 }, { Text(s) }) }
            }
            Text("Rota", style = MaterialTheme.typography.titleSmall)
            // Choosing no route stores an empty id, which leaves routeId out of the saved body.
            PickRow(routeId.value.isEmpty(), "—", "Rota yok", "Etkinlik bir rotaya bağlı değil") { routeId.value = "" }
            // The route list needs a capped height because it sits inside a vertically scrolling
            // column, which cannot hold a lazy list of unbounded height.
            LazyColumn(Modifier.heightIn(max = 240.dp)) {
                items(routes.size, contentType = RouteContentTypeLambda(NullRouteContentTypeLambda, routes)) { i ->
                    remember(routes, i) { RouteItemContent(routes, routeId) }(this, i)
                }
            }
            OutlinedTextField(hours, { hours = it }, label = { Text("Tahmini süre (saat)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(checklist, { checklist = it }, label = { Text("Hazırlık listesi (her satır bir madde)") }, minLines = 3, modifier = Modifier.fillMaxWidth())
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // On click the fields become the request body. The checklist keeps one trimmed,
            // non-empty item per line, and an item stays ticked when its text matches a previously
            // ticked one: old ticked "water" plus new "water\nmap" gives water ticked and map
            // unticked. Hours accept a comma, so "1,5" gives 5,400,000 ms, and blank or unreadable
            // hours send null. Id and routeId are added only when present. Busy is raised before
            // the launch, so the button is disabled while saving.
            Button(
                enabled = !busy.value && title.isNotBlank(),
                onClick = {
                    val start = date.trim().takeIf { it.isNotEmpty() }?.let {
                        // Strict parsing rejects impossible values, such as day 31 in a 30-day
                        // month, instead of rolling them over, and runCatching turns a parse error
                        // into null. A blank date saves with no start time, but non-blank text
                        // that fails to parse stops the save with a format message.
                        runCatching { SimpleDateFormat(DATE_PATTERN, TR).apply { isLenient = false }.parse(it)?.time }.getOrNull()
                    }
                    if (date.isNotBlank() && start == null) { error.value = "Tarihi $DATE_PATTERN biçiminde yaz."; return@Button }
                    // İşaretli maddeler aynı metinle kaldıkça işaretli kalır.
                    val done = oldItems.filter { it.optBoolean("checked") }.map { it.optString("text") }.toSet()
                    val list = JSONArray(checklist.lines().map { it.trim() }.filter { it.isNotEmpty() }
                        .map { JSONObject().put("text", it).put("checked", it in done) })
                    val body = JSONObject().put("title", title.trim()).put("status", status).put("items", list)
                        .put("startAt", start ?: JSONObject.NULL)
                        .put("estimatedMs", hours.replace(',', '.').toDoubleOrNull()?.let { (it * 3_600_000).toLong() } ?: JSONObject.NULL)
                    if (ev.has("id")) body.put("id", ev.optString("id"))
                    if (routeId.value.isNotEmpty()) body.put("routeId", routeId.value)
                    busy.value = true
                    error.value = null
                    scope.launch { saveEventEditor(body, context, onSaved, error, busy) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy.value) "Kaydediliyor…" else "Kaydet") }
        }
    }
}
