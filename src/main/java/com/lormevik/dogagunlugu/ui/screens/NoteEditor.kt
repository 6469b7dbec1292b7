/*
 * Shows a full-screen form for creating or editing a note, either one with a location or a library
 * note without one. The form fields are remembered with state as the key, so opening a different
 * EditorState starts with fresh values. Attachments are tracked in separate lists: stored file
 * names to keep, newly picked Uris, stored names to remove, and voice recordings made in this
 * session. Save stops any running recording and packs everything into a NoteDraft. Cancelling
 * deletes this session's recordings. categoryRows flattens the category tree into the rows shown
 * by the category picker dialog.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lormevik.dogagunlugu.data.CategoryEntity
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.data.categoryPath
import com.lormevik.dogagunlugu.data.mediaList
import com.lormevik.dogagunlugu.data.monthShortName
import com.lormevik.dogagunlugu.ui.NoteDraft
import com.lormevik.dogagunlugu.ui.components.AttachmentStripItem
import com.lormevik.dogagunlugu.ui.components.CategoryPickRow
import com.lormevik.dogagunlugu.ui.components.CategoryPickerContentType
import com.lormevik.dogagunlugu.ui.components.CategoryPickerDefaultContentType
import com.lormevik.dogagunlugu.ui.components.CategoryPickerItem
import com.lormevik.dogagunlugu.ui.components.CategoryPickerKey
import com.lormevik.dogagunlugu.ui.components.CategoryRow
import com.lormevik.dogagunlugu.ui.components.FullScreenPage
import com.lormevik.dogagunlugu.ui.components.openAttachment
import com.lormevik.dogagunlugu.ui.components.rememberSaveToDevice
import com.lormevik.dogagunlugu.utils.VoiceRecorder

/** Notun simgesi için seçenekler. */
private val NOTE_ICONS = listOf("📍", "🌲", "🌸", "🐦", "🍄", "🦋", "💧", "⛰️", "🐾", "⚠️")

/**
 * Not düzenleyici: başlık, metin, simge, kategori, ekler (fotoğraf/video, dosya, ses kaydı),
 * konumlu notlarda bağlı kütüphane notları ve "yaklaşınca haber ver", sezon ayları. Kaydet formu
 * bir [NoteDraft] olarak [onSave]'e verir; kayıt sürerken ([saving]) düğme kapalıdır. Vazgeçince
 * bu açılışta alınan ses kayıtları silinir.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NoteEditor(
    state: EditorState,
    saving: Boolean,
    categories: List<CategoryEntity>,
    libraryNotes: List<MarkerEntity>,
    linkedIds: List<Int>,
    onOpenMedia: (List<String>, Int) -> Unit,
    onSave: (NoteDraft) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // old is null for a new note. In that case every field below starts empty or with its default
    // value.
    val old = state.existing
    var title by remember(state) { mutableStateOf(old?.title ?: "") }
    var text by remember(state) { mutableStateOf(old?.note ?: "") }
    // A new note's icon defaults to the pin for location notes and to the book for library notes.
    var icon by remember(state) { mutableStateOf(old?.iconType ?: if (state.hasLocation) "📍" else "📚") }
    var categoryId by remember(state) { mutableStateOf(old?.categoryId) }
    var proximity by remember(state) { mutableStateOf(old?.proximityAlert ?: false) }
    // season is a bit mask of months, where bit m stands for month index m (0 to 11). 0 means no
    // months are selected.
    var season by remember(state) { mutableIntStateOf(old?.seasonMonths ?: 0) }
    // The linked ids are copied once for each state. Later changes to linkedIds while the editor
    // is open do not reach this list.
    val links = remember(state) { mutableStateListOf<Int>().apply { addAll(linkedIds) } }
    // Kayıtlı ekler (dosya adları), yeni seçilenler (kaydedilince kopyalanır), kaldırılanlar.
    val kept = remember(state) { mutableStateListOf<String>().apply { old?.let { addAll(it.mediaList()) } } }
    // New picks stay as Uris until the save. Removing one only drops it from this list.
    val added = remember(state) { mutableStateListOf<Uri>() }
    // Stored attachments the user has taken off; they go to the save as removedMedia.
    val removed = remember(state) { mutableStateListOf<String>() }
    // Bu açılışta kaydedilen sesler: vazgeçilirse silinir.
    val recorded = remember(state) { mutableStateListOf<String>() }
    // One recorder per state; it is recreated when a different note is opened.
    val recorder = remember(state) { VoiceRecorder(context) }
    var recording by remember(state) { mutableStateOf(false) }
    // pickCategory has no key, unlike the fields above, so an open picker dialog stays open when
    // state changes.
    var pickCategory by remember { mutableStateOf(false) }
    val saveToDevice = rememberSaveToDevice()

    // If the editor leaves composition while a recording is running, the recording is cancelled
    // instead of being left running.
    DisposableEffect(recorder) { onDispose { if (recorder.isRecording) recorder.cancel() } }

    // A finished recording is added to kept, so it shows and saves as an attachment, and to
    // recorded, so cancelling can delete it. If stop returns null, nothing is added.
    fun stopRecording() {
        recorder.stop()?.let { kept.add(it); recorded.add(it) }
        recording = false
    }
    // Picked Uris are appended to added. A cancelled pick returns an empty list and adds nothing.
    val pickVisual = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { added.addAll(it) }
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { added.addAll(it) }
    // The recording starts only if permission is granted. A refusal shows a short message that
    // microphone permission is needed.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording = recorder.start()
        else Toast.makeText(context, "Ses kaydı için mikrofon izni gerekli", Toast.LENGTH_SHORT).show()
    }

    // Back and close do the same thing: cancel the recorder, delete only the recordings from this
    // session, then call onCancel. Files stored earlier are not touched.
    FullScreenPage(
        title = when {
            old != null -> "Notu düzenle"
            state.hasLocation -> "Yeni not"
            else -> "Yeni kütüphane notu"
        },
        onBack = { recorder.cancel(); recorded.forEach { MediaStorage.delete(context, it) }; onCancel() },
        onClose = { recorder.cancel(); recorded.forEach { MediaStorage.delete(context, it) }; onCancel() },
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Exactly one icon is selected at a time; tapping a chip replaces the current
                // choice.
                NOTE_ICONS.forEach { e -> FilterChip(selected = icon == e, onClick = { icon = e }, label = { Text(e) }) }
            }
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Başlık") }, singleLine = true)
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 100.dp), label = { Text("Not") })

            OutlinedButton(onClick = { pickCategory = true }, modifier = Modifier.fillMaxWidth()) {
                // When categoryPath gives null, for example when no category is set, the button
                // shows "Kategorisiz" (no category).
                Text("Kategori: " + (categoryPath(categoryId, categories) ?: "Kategorisiz"), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            Text("Ekler", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    pickVisual.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                }) { Icon(Icons.Default.Photo, null); Spacer(Modifier.width(4.dp)); Text("Fotoğraf/Video") }
                OutlinedButton(onClick = { pickFiles.launch(arrayOf("*/*")) }) {
                    Icon(Icons.Default.AttachFile, null); Spacer(Modifier.width(4.dp)); Text("Dosya")
                }
            }
            // The button has three outcomes. If recording, it stops. If permission is already
            // held, it starts at once. Otherwise it asks for permission first, and askMic starts
            // the recording on grant. recording takes the value returned by start, so a failed
            // start leaves the button ready to record.
            OutlinedButton(onClick = {
                when {
                    recording -> stopRecording()
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
                        recording = recorder.start()
                    else -> askMic.launch(Manifest.permission.RECORD_AUDIO)
                }
            }) {
                Icon(if (recording) Icons.Default.Stop else Icons.Default.Mic, null)
                Spacer(Modifier.width(4.dp))
                Text(if (recording) "Kaydı bitir" else "Sesli not kaydet")
            }
            // Only kept entries appear in the preview strip; new Uris are only listed as lines
            // below. When a kept entry is removed, a recording from this session is deleted at
            // once, and an earlier stored file is added to removed for the save.
            if (kept.isNotEmpty()) {
                // A snapshot is taken so the indices passed to openAttachment match the items
                // shown in the strip.
                val entries = kept.toList()
                val strip = AttachmentStripItem(
                    entries, context,
                    { i -> openAttachment(context, entries, i, onOpenMedia) },
                    { e -> saveToDevice(listOf(e)) },
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(entries.size) { i -> with(strip) { invoke(i) } }
                }
            }
            // Her ek bir satır: adı ve kaldırma düğmesi (kayıtlı ekler kaydedilince silinir).
            kept.toList().forEach { e ->
                AttachmentLine(MediaStorage.displayName(e)) { kept.remove(e); if (e in recorded) MediaStorage.delete(context, e) else removed.add(e) }
            }
            // Uris are labelled with their original file name from the content resolver.
            added.toList().forEach { u -> AttachmentLine(MediaStorage.originalName(context, u)) { added.remove(u) } }

            // The proximity alert and library links exist only for notes with a location; the save
            // also forces them off for notes without one.
            if (state.hasLocation) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Yaklaşınca haber ver", Modifier.weight(1f))
                    Switch(checked = proximity, onCheckedChange = { proximity = it })
                }
                // The link section is hidden entirely when there are no library notes to link.
                if (libraryNotes.isNotEmpty()) {
                    Text("Bağlı kütüphane notları", style = MaterialTheme.typography.titleSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Tapping a chip toggles that note's id in links.
                        libraryNotes.forEach { l ->
                            FilterChip(
                                selected = l.id in links,
                                onClick = { if (l.id in links) links.remove(l.id) else links.add(l.id) },
                                label = { Text("${l.iconType} ${l.title}") },
                            )
                        }
                    }
                }
            }

            // Each month chip flips its own bit. For example, season 5 (binary 101) selects months
            // 0 and 2; tapping month 2 flips it to 1.
            Text("Sezon (aylar)", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (0..11).forEach { m ->
                    val bit = 1 shl m
                    FilterChip(selected = season and bit != 0, onClick = { season = season xor bit }, label = { Text(monthShortName(m)) })
                }
            }

            // Save is disabled while saving is true, so the same draft is not submitted twice. A
            // running recording is stopped first so its file is in kept before the list is copied.
            // The draft title is used only when the title is left empty. Auto-naming from the
            // route applies only to a new note that has a routeId.
            Button(
                enabled = !saving,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    if (recording) stopRecording()
                    onSave(
                        NoteDraft(
                            existingId = old?.id,
                            title = title,
                            note = text,
                            icon = icon,
                            latitude = state.latitude,
                            longitude = state.longitude,
                            altitude = state.altitude,
                            keptMedia = kept.toList(),
                            newMedia = added.toList(),
                            removedMedia = removed.toList(),
                            routeId = state.routeId,
                            timestamp = old?.timestamp,
                            hasLocation = state.hasLocation,
                            categoryId = categoryId,
                            linkedNoteIds = if (state.hasLocation) links.toList() else emptyList(),
                            proximityAlert = state.hasLocation && proximity,
                            seasonMonths = season,
                            autoNameFromRoute = old == null && state.routeId != null,
                            fallbackTitle = if (state.hasLocation) "Not" else "Kütüphane notu",
                        )
                    )
                },
            ) { Text(if (saving) "Kaydediliyor…" else "Kaydet") }
        }
    }

    if (pickCategory) {
        // The rows are rebuilt only when the categories list changes.
        val rows = remember(categories) { categoryRows(categories) }
        AlertDialog(
            onDismissRequest = { pickCategory = false },
            confirmButton = { TextButton(onClick = { pickCategory = false }) { Text("Kapat") } },
            title = { Text("Kategori seç") },
            text = {
                LazyColumn {
                    // This first "no category" row clears the choice and closes the dialog. It is
                    // marked selected when categoryId is null.
                    item { CategoryPickRow("🚫", "Kategorisiz", 0, categoryId == null, { categoryId = null; pickCategory = false }) }
                    // CategoryPickerItem, composer'ı elle alan bir öğe içeriğidir: (scope, index, composer, changed).
                    @Suppress("UNCHECKED_CAST")
                    items(
                        rows.size,
                        key = CategoryPickerKey({ it.category.id }, rows),
                        contentType = CategoryPickerContentType(CategoryPickerDefaultContentType, rows),
                        itemContent = CategoryPickerItem(rows, categoryId) { id -> categoryId = id; pickCategory = false }
                            as @Composable LazyItemScope.(Int) -> Unit,
                    )
                }
            },
        )
    }
}

/** Bir ekin adı ve kaldırma düğmesi. */
@Composable
private fun AttachmentLine(name: String, onRemove: () -> Unit) {
    // The name takes the remaining width and is cut to one line, so the remove button always stays
    // visible.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        IconButton(onClick = onRemove) { Icon(Icons.Default.Close, contentDescription = "Eki kaldır") }
    }
}

/** CategoryPickRow'u bir @Composable içinden çağırır (düz fonksiyon, composer'ı ister). */
@Composable
private fun CategoryPickRow(icon: String, name: String, depth: Int, selected: Boolean, onClick: () -> Unit) =
    CategoryPickRow(icon, name, depth, selected, onClick, androidx.compose.runtime.currentComposer, 0)

/** Kategori ağacını seçim listesi sırasına dizer: her üst kategorinin ardından alt dalları. */
internal fun categoryRows(all: List<CategoryEntity>): List<CategoryRow> {
    // Used below to tell whether a parentId points to a category that exists in the list.
    val ids = all.map { it.id }.toSet()
    // A parentId that is missing from the list counts as null. Such orphaned categories are listed
    // at the top level instead of being dropped.
    val byParent = all.groupBy { c -> c.parentId?.takeIf { it in ids } }
    val out = mutableListOf<CategoryRow>()
    fun walk(parent: Int?, depth: Int) {
        // Siblings are sorted by name, ignoring case.
        for (c in byParent[parent].orEmpty().sortedBy { it.name.lowercase() }) {
            // A parentId cycle is cut by listing each category once.
            if (out.any { it.category.id == c.id }) continue
            // The flag is true when the category has at least one child in the list.
            out += CategoryRow(c, depth, byParent[c.id].orEmpty().isNotEmpty())
            // Each child is listed directly after its parent, one level deeper. For example,
            // Root(id 1), Child(parent 1) and Orphan(parent 9, not in the list) give Orphan at
            // depth 0, Root at depth 0 and Child at depth 1.
            walk(c.id, depth + 1)
        }
    }
    // The walk starts at the top-level categories, including the orphans.
    walk(null, 0)
    return out
}
