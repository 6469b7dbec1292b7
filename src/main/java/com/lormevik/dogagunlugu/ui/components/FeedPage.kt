/*
 * Builds the "Keşfet" feed. Located notes, unlocated notes and finished routes become FeedItem
 * entries, are filtered by tab, origin and season, sorted newest first, and shown one per page in
 * a HorizontalPager. FeedCard loads a map image for each item in a LaunchedEffect keyed by the
 * item's key: notes use their own coordinates, and routes fetch their points through loadPoints.
 * The item list is rebuilt on every composition from the lists passed in and the three filter
 * states.
 */
package com.lormevik.dogagunlugu.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.data.isPlanned
import com.lormevik.dogagunlugu.utils.Geo
import com.lormevik.dogagunlugu.utils.MapSnapshots

/**
 * "Keşfet": notlar ve rotalar, en yenisi önce, yana kaydırılan tam genişlikte kartlar; her kartta
 * yerin harita görseli. Sekme türü, çipler kaynağı (ben / içe aktarılan) ve mevsimi süzer; karta
 * dokunmak kaydı açar.
 */
@Composable
fun FeedPage(
    routes: List<RouteEntity>,
    notes: List<MarkerEntity>,
    loadPoints: suspend (Int) -> List<RoutePointEntity>,
    onOpen: (FeedItem) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // tab and season survive configuration changes through rememberSaveable. origin uses plain
    // remember, so it resets to All.
    var tab by rememberSaveable { mutableStateOf(FeedTab.ALL) }
    var origin by remember { mutableStateOf<OriginFilter>(OriginFilter.All) }
    var season by rememberSaveable { mutableStateOf(SeasonFilter.NONE) }
    // With tab ALL, all three groups are added and each note appears once: located notes as field
    // notes, the rest as library notes.
    val items = buildList {
        if (tab == FeedTab.ALL || tab == FeedTab.FIELD) notes.filter { it.hasLocation }.forEach { add(FeedItem.Note(it)) }
        if (tab == FeedTab.ALL || tab == FeedTab.LIBRARY) notes.filter { !it.hasLocation }.forEach { add(FeedItem.Note(it)) }
        // Routes whose endTime is null are left out of every tab.
        if (tab == FeedTab.ALL || tab == FeedTab.ROUTES) routes.filter { it.endTime != null }.forEach { add(FeedItem.Route(it)) }
    }.filter { item ->
        val author = when (item) { is FeedItem.Note -> item.marker.authorId; is FeedItem.Route -> item.route.authorId }
        // Both filters apply on every tab. origin judges an item by its authorId, and season by
        // the item's time.
        origin.matches(author) && season.matches(item.time)
    }.sortedByDescending { it.time }
    // The subtitle counts the items left after filtering.
    FullScreenPage(title = "Keşfet", subtitle = "${items.size} kayıt", onBack = onBack, onClose = onClose) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per FeedTab entry; tapping a chip selects that tab.
                FeedTab.entries.forEach { t -> FilterChip(selected = tab == t, onClick = { tab = t }, label = { Text(t.title) }) }
            }
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chip selection compares key rather than the object, so a filter matching by key
                // still shows as selected.
                listOf(OriginFilter.All to "Herkes", OriginFilter.Mine to "Benim", OriginFilter.Imported to "İçe aktarılan").forEach { (f, label) ->
                    FilterChip(selected = origin.key == f.key, onClick = { origin = f }, label = { Text(label) })
                }
                // Skips the first SeasonFilter entry, so only the remaining entries get chips.
                // Tapping the active chip again resets season to NONE.
                SeasonFilter.entries.drop(1).forEach { f ->
                    FilterChip(selected = season == f, onClick = { season = if (season == f) SeasonFilter.NONE else f }, label = { Text(f.title) })
                }
            }
            // The empty message replaces the pager and the page counter.
            if (items.isEmpty()) {
                Text("Burada gösterilecek kayıt yok.", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Leaves the Column early, so no pager state is created for an empty list.
                return@Column
            }
            // The page-count lambda reads items.size, so the pager follows the current filtered
            // list.
            val pager = rememberPagerState { items.size }
            // The counter is 1-based; for example, page index 0 of 12 items shows "1 / 12".
            Text(
                "${pager.currentPage + 1} / ${items.size}", Modifier.align(Alignment.CenterHorizontally).padding(4.dp),
                style = MaterialTheme.typography.labelMedium,
            )
            // Pages are keyed by item key, so a card keeps its loaded image when a filter change
            // moves it to another index.
            HorizontalPager(pager, Modifier.fillMaxSize(), key = { items[it].key }, pageSpacing = 12.dp,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp)) { i ->
                FeedCard(items[i], loadPoints) { onOpen(items[i]) }
            }
        }
    }
}

/**
 * Draws one feed card: the map image on top, then the title, a metadata line and, for notes, the
 * note text. The whole surface is clickable.
 */
@Composable
private fun FeedCard(item: FeedItem, loadPoints: suspend (Int) -> List<RoutePointEntity>, onClick: () -> Unit) {
    val context = LocalContext.current
    // The theme's primary color is passed to the snapshot as an ARGB int.
    val color = MaterialTheme.colorScheme.primary.toArgb()
    // The image state is keyed by item.key, so it starts at null again whenever the card shows a
    // different item.
    var image by remember(item.key) { mutableStateOf<Bitmap?>(null) }
    // Runs once per item key. When the key changes, the running load is cancelled and a new one
    // starts.
    LaunchedEffect(item.key) {
        val d = context.resources.displayMetrics.density
        // The image size is 340×220 dp converted to pixels; for example, density 3 gives 1020×660,
        // which matches the box's 340/220 aspect ratio.
        val w = (340 * d).toInt()
        val h = (220 * d).toInt()
        // Notes without a location get no image. Routes always call forRoute, even with zero
        // points, and their key string includes the point count, so it changes when the number of
        // points does.
        image = when (item) {
            is FeedItem.Note -> item.marker.takeIf { it.hasLocation }?.let { m ->
                MapSnapshots.forPoint(context, "feed-n${m.id}", m.latitude, m.longitude, w, h, color)
            }
            is FeedItem.Route -> loadPoints(item.route.id).let { pts ->
                MapSnapshots.forRoute(context, "feed-r${item.route.id}-${pts.size}", pts.map { it.latitude to it.longitude }, w, h, color)
            }
        }
    }
    // The card fills the page width; the pager's 16dp content padding leaves the neighboring
    // cards' edges visible.
    Surface(onClick = onClick, shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh, modifier = Modifier.fillMaxWidth()) {
        Column {
            // The box keeps its size and background while the image is null, so the card does not
            // change size when the image arrives.
            Box(Modifier.fillMaxWidth().aspectRatio(340f / 220f).background(MaterialTheme.colorScheme.surfaceVariant)) {
                image?.let { Image(it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                when (item) {
                    is FeedItem.Note -> {
                        val m = item.marker
                        Text("${m.iconType} ${m.title}", style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // listOfNotNull drops the author part when authorName is null, giving just
                        // the date and "Saha notu" or "Kütüphane".
                        Text(
                            listOfNotNull(Geo.formatDateShort(m.timestamp), if (m.hasLocation) "Saha notu" else "Kütüphane", m.authorName?.let { "👤 $it" })
                                .joinToString("  •  "),
                            style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // A blank note adds no text; long notes are cut to four lines.
                        if (m.note.isNotBlank()) Text(m.note, maxLines = 4, overflow = TextOverflow.Ellipsis)
                    }
                    is FeedItem.Route -> {
                        val r = item.route
                        // Routes for which isPlanned() is true get the compass, all others the
                        // boot. The elevation gain is cut to whole meters by toInt().
                        Text((if (r.isPlanned()) "🧭 " else "🥾 ") + r.name, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(
                            listOfNotNull(Geo.formatDateShort(r.startTime), Geo.formatDistance(r.totalDistanceMeters), "↑ ${r.elevationGain.toInt()} m",
                                r.authorName?.let { "👤 $it" }).joinToString("  •  "),
                            style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
