/*
 * Builds the two note-browsing screens on one shared list. NotesPage filters located notes by
 * season and sorts them newest first. LibraryPage can keep only in-season notes and sorts them by
 * title. Both pass the result to NoteList, which draws plain rows through notesListItemContent.
 * NoteList replaces the row of the note whose id is in expandedNoteId with a full detail card,
 * followed by page-specific extra content. The caller owns that MutableState, so tapping a row in
 * either page writes to it, and the next recomposition moves the card. All note actions arrive
 * through one NoteListActions bundle.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.inSeasonNow
import com.lormevik.dogagunlugu.data.mediaList

/**
 * Bir notun eylemleri ve ona bağlı bilgiler; not listesi ile kütüphane aynı geri çağrıları alır.
 * onOpenMedia bir notun ek listesini ve dokunulan ekin sırasını alır.
 */
class NoteListActions(
    val distanceFromMe: (MarkerEntity) -> Float?,
    val categoryPathOf: (String?) -> String?,
    val linkedOf: (MarkerEntity) -> List<MarkerEntity>,
    val onOpenMedia: (List<String>, Int) -> Unit,
    val onOpenLinked: (MarkerEntity) -> Unit,
    val onNavigateToNote: (MarkerEntity) -> Unit,
    val onEditNote: (MarkerEntity) -> Unit,
    val onDeleteNote: (MarkerEntity) -> Unit,
    val onShareNoteFile: (MarkerEntity) -> Unit,
)

/** "Saha notları": konumlu notlar, en yenisi üstte; bir satıra dokunmak notun ayrıntısını açar. */
@Composable
fun NotesPage(
    notes: List<MarkerEntity>,
    routesById: Map<Int, RouteEntity>,
    expandedNoteId: MutableState<Int?>,
    actions: NoteListActions,
    onRefreshWeather: (MarkerEntity) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    /**
     * rememberSaveable keeps the chosen season across configuration changes; the first value is
     * SeasonFilter.NONE.
     */
    var season by rememberSaveable { mutableStateOf(SeasonFilter.NONE) }
    /**
     * Filtering runs before sorting, so the newest matching note comes first. The subtitle below
     * still counts every note, not only the shown ones.
     */
    val shown = notes.filter { season.matches(it.timestamp) }.sortedByDescending { it.timestamp }
    FullScreenPage(title = "Saha notları", subtitle = "${notes.size} not", onBack = onBack, onClose = onClose) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip is drawn per SeasonFilter entry, in declaration order. Exactly one chip
                // is selected, because each one is compared against the single season value.
                SeasonFilter.entries.forEach { f ->
                    FilterChip(selected = season == f, onClick = { season = f }, label = { Text(f.title) })
                }
            }
            // The trailing lambda fills the openExtra slot, so the weather refresh button appears
            // only under the expanded note's card and acts on that note.
            NoteList(shown, routesById, expandedNoteId, actions, "Henüz saha notu yok. Haritadaki not tuşuyla ya da haritaya uzun basarak ekle.") { n ->
                TextButton(onClick = { onRefreshWeather(n) }) {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                    Text("Hava durumunu yenile")
                }
            }
        }
    }
}

/**
 * "Kütüphane": konumsuz bilgi notları (tür, kontrol listesi…); ayrıntıda "Sahada bulunduğu
 * yerler" bağlı saha notlarını gösterir. "Şu an sezonunda olanlar" yalnız bu ayı kapsayanları
 * bırakır.
 */
@Composable
fun LibraryPage(
    notes: List<MarkerEntity>,
    expandedNoteId: MutableState<Int?>,
    actions: NoteListActions,
    onAdd: () -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // Saved across configuration changes like the season filter. When it is false, the list is not
    // narrowed.
    var inSeason by rememberSaveable { mutableStateOf(false) }
    // With the chip off, the predicate is true for every note. Titles are lowercased only for
    // comparison, so titles that differ only in case sort next to each other, and the displayed
    // text is unchanged.
    val shown = notes.filter { !inSeason || it.inSeasonNow() }.sortedBy { it.title.lowercase() }
    FullScreenPage(title = "Kütüphane", subtitle = "${notes.size} not", onBack = onBack, onClose = onClose) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = inSeason, onClick = { inSeason = !inSeason }, label = { Text("Şu an sezonunda olanlar") })
                TextButton(onClick = onAdd) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Text("Yeni kütüphane notu")
                }
            }
            // No route map is passed and openExtra is empty, so an open library note shows only
            // its detail card.
            NoteList(shown, emptyMap(), expandedNoteId, actions, "Kütüphane boş. Türleri, listeleri konumsuz not olarak ekle.") {}
        }
    }
}

/**
 * Not satırları (notesListItemContent); açık not satırının yerinde ayrıntı kartı (NoteItemContent)
 * ve altında [openExtra] durur.
 */
@Composable
private fun NoteList(
    notes: List<MarkerEntity>,
    routesById: Map<Int, RouteEntity>,
    expandedNoteId: MutableState<Int?>,
    a: NoteListActions,
    emptyText: String,
    openExtra: @Composable (MarkerEntity) -> Unit,
) {
    // An empty list returns before the LazyColumn is created, so the empty text takes the whole
    // list area.
    if (notes.isEmpty()) {
        Text(emptyText, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // Keyed on the state holder, not its current value, so the same toggle lambda is reused as
    // notes open and close.
    val open: (MarkerEntity) -> Unit = remember(expandedNoteId) { { m -> NoteToggleAction(m, expandedNoteId)() } }
    // This is -1 when nothing is expanded or when the expanded note is not in this list, for
    // example because a filter hides it. In that case every note renders as a plain row.
    val at = notes.indexOfFirst { it.id == expandedNoteId.value }
    LazyColumn(Modifier.fillMaxSize()) {
        // Draws the rows before the open note. Example: with 5 notes and the open one at index 2,
        // rows 0–1 are drawn here, then the card for index 2, then rows 3–4 below.
        notesListItemContent(if (at < 0) notes else notes.subList(0, at), open, a.distanceFromMe, routesById)
        if (at >= 0) {
            val n = notes[at]
            // The key contains the note id, so opening another note produces a different item
            // instead of reusing this one.
            item(key = "open-${n.id}") {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    // Called with a one-element list holding only the open note, then invoked
                    // inside this item at index 0; the full list goes in as the second argument.
                    // The media callback finds the tapped entry's position in the note's own media
                    // list and passes that list and position to onOpenMedia.
                    NoteItemContent(
                        listOf(n), notes, expandedNoteId, a.distanceFromMe,
                        { _, entry -> val list = n.mediaList(); a.onOpenMedia(list, list.indexOf(entry)) },
                        a.onNavigateToNote, a.onEditNote, a.onDeleteNote, a.categoryPathOf, a.linkedOf, a.onOpenLinked,
                        a.onShareNoteFile,
                    )(this@item, 0)
                    openExtra(n)
                }
            }
            // subList(at + 1, size) is empty when the open note is last, so no rows are added
            // after the card.
            notesListItemContent(notes.subList(at + 1, notes.size), open, a.distanceFromMe, routesById)
        }
    }
}
