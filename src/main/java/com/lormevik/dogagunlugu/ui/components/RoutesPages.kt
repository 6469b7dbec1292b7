/*
 * Renders the route screens. RoutesPage lists every route with a summary line and a visibility
 * checkbox. RouteDetailPage loads one route's points and analyses them on a background dispatcher
 * into a RouteAnalysis. It then shows a map image, action buttons, a summary grid, an elevation
 * profile, per-kilometre splits and the notes tied to the route. RouteStatsGrid and
 * ElevationProfile only read the finished analysis. Visibility, opening, renaming and deleting are
 * reported through callbacks, so the pages hold only transient UI state such as which dialog or
 * note is open.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.data.isPlanned
import com.lormevik.dogagunlugu.utils.Geo
import com.lormevik.dogagunlugu.utils.MapSnapshots
import com.lormevik.dogagunlugu.utils.RouteAnalysis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Rotalarım": kaydedilen ve planlanan rotalar, en yenisi üstte. Kutucuk rotayı haritada
 * gösterir/gizler; satıra dokunmak ayrıntıyı açar.
 */
@Composable
fun RoutesPage(
    routes: List<RouteEntity>,
    visibleIds: Set<Int>,
    onToggle: (Int, Boolean) -> Unit,
    onOpen: (RouteEntity) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // sumOf has no Float overload, so distances are summed as Double and converted back to Float
    // for formatDistance.
    val total = routes.sumOf { it.totalDistanceMeters.toDouble() }.toFloat()
    FullScreenPage(title = "Rotalarım", subtitle = "${routes.size} rota • ${Geo.formatDistance(total)}", onBack = onBack, onClose = onClose) {
        if (routes.isEmpty()) {
            Text(
                "Henüz rota yok. Menüden kayıt başlat ya da rota planla.",
                Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This return leaves only the content lambda, so the page frame with its title and
            // back button still surrounds the empty text.
            return@FullScreenPage
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by route id. The click and checkbox handlers are remembered per
            // callback and route pair, so a row reuses the same handler objects until either one
            // changes.
            items(routes, key = { it.id }) { r ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = remember(onOpen, r) { RouteOpenAction(onOpen, r) })
                        .padding(start = 20.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The round badge shows a compass for planned routes and a boot for recorded
                    // ones.
                    Box(
                        Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center,
                    ) { Text(if (r.isPlanned()) "🧭" else "🥾", style = MaterialTheme.typography.titleLarge) }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(r.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                        // Example: a finished recorded route with 350.6 m of gain and no author
                        // gives the date, the distance and "↑ 350 m", because toInt truncates. A
                        // route with an author id but no author name shows the person icon with
                        // nothing after it.
                        val meta = buildList {
                            add(Geo.formatDateShort(r.startTime))
                            add(Geo.formatDistance(r.totalDistanceMeters))
                            if (r.elevationGain > 0f) add("↑ ${r.elevationGain.toInt()} m")
                            // "Plan" takes priority: a missing endTime marks the route as still
                            // recording ("Kayıtta") only when the route is not planned.
                            if (r.isPlanned()) add("Plan")
                            else if (r.endTime == null) add("Kayıtta")
                            if (r.authorId != null) add("👤 ${r.authorName ?: ""}")
                        }
                        Text(
                            meta.joinToString("  •  "), maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // checked comes from visibleIds, not from local state, so the box changes only
                    // after the caller updates that set in response to onToggle.
                    Checkbox(
                        checked = r.id in visibleIds,
                        onCheckedChange = remember(onToggle, r) { RouteToggleAction(onToggle, r) },
                    )
                }
                // The 76 dp start inset is the row's 20 dp start padding plus the 44 dp badge plus
                // the 12 dp spacer, so the divider starts under the text column.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 76.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                )
            }
        }
    }
}

/**
 * Bir rotanın ayrıntısı: harita görseli, eylemler (haritada göster, GPX, yeniden adlandır, sil),
 * özet sayılar, yükseklik profili, km bölümleri ve rotadaki notlar. Noktalar açılınca okunup
 * çözümlenir (RouteAnalysisTask).
 */
@Composable
fun RouteDetailPage(
    route: RouteEntity,
    loadPoints: suspend (Int) -> List<RoutePointEntity>,
    notes: List<MarkerEntity>,
    actions: NoteListActions,
    onShowOnMap: () -> Unit,
    onGpx: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onOpenNote: (MarkerEntity) -> Unit? = RouteDetailSheetNoOpHandler,
) {
    val context = LocalContext.current
    // The analysis, snapshot and open note are keyed on route.id, so opening a different route
    // resets them to empty.
    var analysis by remember(route.id) { mutableStateOf<RouteAnalysis?>(null) }
    var snapshot by remember(route.id) { mutableStateOf<android.graphics.Bitmap?>(null) }
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var openNoteId by remember(route.id) { mutableStateOf<Int?>(null) }
    // Read here in composition because MaterialTheme is not readable inside the LaunchedEffect
    // block; the ARGB int is passed on to the snapshot renderer.
    val lineColor = MaterialTheme.colorScheme.primary.toArgb()
    // Reruns when the route changes or when its endTime changes, for example when a recording
    // stops, so the final points are reloaded and analysed again.
    LaunchedEffect(route.id, route.endTime) {
        val pts = loadPoints(route.id)
        // The analysis runs on Dispatchers.Default, and the result is assigned back in the
        // effect's own context.
        analysis = withContext(Dispatchers.Default) { RouteAnalysisTask(pts)(this) }
        // The image is 360×180 dp converted to pixels with the screen density; density 3 gives
        // 1080×540 px. The key string includes the point count, so a route with more points gets a
        // new key.
        val d = context.resources.displayMetrics.density
        snapshot = MapSnapshots.forRoute(
            context, "route-${route.id}-${pts.size}", pts.map { it.latitude to it.longitude },
            (360 * d).toInt(), (180 * d).toInt(), lineColor,
        )
    }
    FullScreenPage(
        title = route.name,
        subtitle = (if (route.isPlanned()) "Planlanan rota • " else "") + Geo.formatDateShort(route.startTime),
        onBack = onBack, onClose = onClose,
    ) {
        // Copied to a local variable so it can be smart-cast below, which the delegated state
        // property cannot be.
        val a = analysis
        LazyColumn(Modifier.fillMaxSize(), contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 24.dp)) {
            snapshot?.let { bmp ->
                item(key = "snap") {
                    Image(
                        bmp.asImageBitmap(), contentDescription = "Rota haritası",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().height(180.dp).padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp)),
                    )
                }
            }
            item(key = "actions") {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                    TextButton(onClick = onShowOnMap) { Icon(Icons.Default.Map, null); Text(" Haritada göster") }
                    TextButton(onClick = onGpx) { Icon(Icons.Default.Share, null); Text(" GPX") }
                    TextButton(onClick = { renaming = true }) { Icon(Icons.Default.Edit, null); Text(" Adını değiştir") }
                    TextButton(onClick = { deleting = true }) { Icon(Icons.Default.Delete, null); Text(" Sil") }
                }
            }
            // Until the analysis arrives, a single loading row stands in for the stats, profile
            // and splits; the actions row is shown from the start.
            if (a == null) {
                item(key = "loading") { Text("Çözümleniyor…", Modifier.padding(16.dp)) }
            } else {
                item(key = "stats") { RouteStatsGrid(a) }
                // A line needs at least two points. This guard also keeps ElevationProfile from
                // running on an empty list, where minOf would throw.
                if (a.profile.size >= 2) item(key = "profile") { ElevationProfile(a.profile) }
                if (a.splits.isNotEmpty()) {
                    item(key = "splits-h") { SectionTitle("Km bölümleri") }
                    // Split keys are built from the split index, so LazyColumn needs each index to
                    // be unique within one analysis.
                    items(a.splits, key = { "split-${it.index}" }) { s ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)) {
                            Text("${s.index}. km", Modifier.width(56.dp), fontWeight = FontWeight.SemiBold)
                            Text(Geo.formatDistance(s.distance), Modifier.width(72.dp))
                            // Without timing, as on planned routes, a dash replaces duration and
                            // pace. The pace argument is milliseconds per kilometre: 500 m in
                            // 300000 ms gives 300000 / 0.5 = 600000.
                            Text(
                                if (a.hasTiming) Geo.formatDuration(s.durationMs) + "  " +
                                    RouteAnalysis.paceText(s.durationMs / (s.distance / 1000.0)) else "-",
                                Modifier.weight(1f),
                            )
                            Text("↑${s.gain.toInt()} ↓${s.loss.toInt()} m", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
            // The count is the size of the notes list as passed in.
            item(key = "notes-h") { SectionTitle("Rotadaki notlar (${notes.size})") }
            items(notes, key = { "note-${it.id}" }) { n ->
                Column(Modifier.padding(horizontal = 12.dp)) {
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // There is one open slot for notes. Tapping the open note closes it,
                            // tapping another note moves the slot to that note, and onOpenNote is
                            // called in both cases.
                            openNoteId = if (openNoteId == n.id) null else n.id
                            onOpenNote(n)
                        }.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(n.iconType, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.width(8.dp))
                        Text(n.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(Geo.formatDateShort(n.timestamp), style = MaterialTheme.typography.labelSmall)
                    }
                    // Here a missing distance is passed as 0f and a missing category path as an
                    // empty string. The category id is turned into a String before the lookup.
                    AnimatedVisibility(openNoteId == n.id) {
                        with(
                            RouteNoteItem(
                                n, { m -> actions.distanceFromMe(m) ?: 0f }, actions.onOpenMedia, actions.onNavigateToNote,
                                actions.onEditNote, actions.onDeleteNote, { m -> actions.categoryPathOf(m.categoryId?.toString()).orEmpty() },
                                actions.linkedOf, actions.onOpenLinked, actions.onShareNoteFile,
                            )
                        ) { Content() }
                    }
                }
            }
        }
    }
    // Used for the rename dialog below.
    if (renaming) {
        // Remembered inside the if block, so each time the dialog opens the field starts from the
        // current route name.
        var name by remember { mutableStateOf(route.name) }
        // Save is disabled for blank input and trims the name before calling onRename. Save and
        // cancel both close the dialog.
        AlertDialog(
            onDismissRequest = { renaming = false },
            title = { Text("Rotanın adı") },
            text = { OutlinedTextField(name, { name = it }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = { onRename(name.trim()); renaming = false }) { Text("Kaydet") }
            },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text("Vazgeç") } },
        )
    }
    // The confirm button closes the dialog first, then calls onDelete.
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text("Rota silinsin mi?") },
            text = { Text("\"${route.name}\" ve noktaları silinecek; rotadaki notlar kalır.") },
            confirmButton = { TextButton(onClick = { deleting = false; onDelete() }) { Text("Sil") } },
            dismissButton = { TextButton(onClick = { deleting = false }) { Text("Vazgeç") } },
        )
    }
}

/**
 * Shared heading style for the split and note sections.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall)
}

/** Özet sayılar iki sütunda; zaman bilgisi olmayan (planlanan) rotada süre ve hız satırları yok. */
@Composable
private fun RouteStatsGrid(a: RouteAnalysis) {
    // The rows depend on the data. Without timing, the six time and speed rows are left out, and
    // the altitude range appears only when both min and max exist. With timing and altitude there
    // are 14 entries, which makes 7 grid rows.
    val rows = buildList {
        add("Mesafe" to Geo.formatDistance(a.distance))
        if (a.hasTiming) {
            add("Süre" to Geo.formatDuration(a.totalMs))
            add("Hareket süresi" to Geo.formatDuration(a.movingMs))
            add("Mola" to Geo.formatDuration(a.stoppedMs))
            add("Ortalama hız" to RouteAnalysis.speedText(a.movingSpeedKmh))
            add("En yüksek hız" to RouteAnalysis.speedText(a.maxSpeedKmh))
            add("Tempo" to a.paceText)
        }
        add("Tırmanış" to "${a.gain.toInt()} m")
        add("İniş" to "${a.loss.toInt()} m")
        if (a.minAlt != null && a.maxAlt != null) add("Rakım" to "${a.minAlt.toInt()}–${a.maxAlt.toInt()} m")
        add("En dik çıkış" to RouteAnalysis.gradeText(a.steepestUp))
        add("En dik iniş" to RouteAnalysis.gradeText(a.steepestDown))
        add("Kuş uçuşu" to Geo.formatDistance(a.straightLine))
        add("Nokta" to "${a.pointCount}" + if (a.isLoop) " • döngü" else "")
    }
    Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // chunked(2) pairs the entries into rows. With an odd count such as 13, the last row has
        // one entry, and the spacer below holds the empty right column so that entry keeps half
        // the width.
        rows.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth()) {
                pair.forEach { (label, value) ->
                    Column(Modifier.weight(1f)) {
                        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(value, style = MaterialTheme.typography.titleSmall)
                    }
                }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Yükseklik profili: yatayda mesafe, dikeyde rakım; altında en düşük ve en yüksek değer. */
@Composable
private fun ElevationProfile(profile: List<Pair<Float, Float>>) {
    val color = MaterialTheme.colorScheme.primary
    // minOf and maxOf throw on an empty list; the caller only renders this with two or more
    // points.
    val minAlt = profile.minOf { it.second }
    val maxAlt = profile.maxOf { it.second }
    // The last pair's distance is taken as the full length, so the distances are expected in
    // increasing order. Forcing it to at least 1 avoids dividing by zero on a zero-length route.
    val maxD = profile.last().first.coerceAtLeast(1f)
    Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text("Yükseklik profili", style = MaterialTheme.typography.titleSmall)
        Canvas(Modifier.fillMaxWidth().height(120.dp).padding(top = 6.dp)) {
            // A span of at least 10 m keeps a flat route from dividing by zero and stops small
            // changes from filling the whole height. Example: with min 100 m and max 104 m the
            // span is 10, so 104 m plots at y = h − 4/10·h = 0.6·h, which is 40% up from the
            // bottom.
            val span = (maxAlt - minAlt).coerceAtLeast(10f)
            val path = Path()
            profile.forEachIndexed { i, (d, alt) ->
                val x = d / maxD * size.width
                // Canvas y grows downward, so the scaled altitude is subtracted from the height to
                // draw higher points higher.
                val y = size.height - (alt - minAlt) / span * size.height
                // The first point starts the path, and every later point extends it with a
                // straight segment.
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
            // A baseline along the bottom edge, drawn in a faint version of the line colour.
            drawLine(color.copy(alpha = 0.3f), Offset(0f, size.height), Offset(size.width, size.height))
        }
        // The label shows the real min and max altitude, not the padded span, plus the route
        // length taken from maxD.
        Text(
            "${minAlt.toInt()} m – ${maxAlt.toInt()} m • ${Geo.formatDistance(maxD)}",
            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
