/*
 * Builds the category tree page and its add, edit and delete dialogs from a flat list of
 * CategoryEntity. categoryRows turns the tree into depth-tagged rows, the page drops rows under
 * collapsed nodes, and CategoryListRow draws each one. The row buttons work by setting one of
 * three remembered states (adding, editing, deleting), and the page shows the matching dialog
 * after the list. Saving and deleting leave through onSave and onDelete; the tree redraws from
 * whatever categories list the caller passes next.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.CategoryEntity
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.categoryPath
import com.lormevik.dogagunlugu.data.categoryWithDescendants
import com.lormevik.dogagunlugu.ui.screens.categoryRows

/** Kategori simgesi seçenekleri. */
private val CATEGORY_ICONS = listOf("📁", "🐦", "🌿", "🌸", "🍄", "🦋", "🐾", "🌳", "💧", "⛰️", "⛺", "⭐")

/**
 * "Kategoriler": iç içe kategori ağacı. Bir satıra dokunmak kategorinin notlarını açar; ok alt
 * dalları gizler/gösterir; satır düğmeleri alt kategori ekler, düzenler (ad, simge, üst kategori),
 * `.doga` dosyası olarak paylaşır ve siler (alt kategoriler bir üst seviyeye, notlar üst kategoriye
 * geçer).
 */
@Composable
fun CategoriesPage(
    categories: List<CategoryEntity>,
    notes: List<MarkerEntity>,
    onSave: (CategoryEntity) -> Unit,
    onDelete: (CategoryEntity) -> Unit,
    onOpenCategory: (CategoryEntity) -> Unit,
    onShare: (CategoryEntity) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // Holds the ids of collapsed categories. It uses plain remember, so the collapse state is lost
    // when the page leaves composition or on a configuration change.
    val collapsed = remember { mutableStateOf(setOf<Int>()) }
    // (ekleniyor mu, yeni kategorinin üst kategorisi)
    val adding = remember { mutableStateOf<Pair<Boolean, Int?>>(false to null) }
    // Non-null while the edit dialog is open for that category.
    val editing = remember { mutableStateOf<CategoryEntity?>(null) }
    // Non-null while the delete confirmation is open for that category.
    val deleting = remember { mutableStateOf<CategoryEntity?>(null) }
    // Kapalı bir kategorinin alt dalları listelenmez.
    val rows = mutableListOf<CategoryRow>()
    // Holds the depth of the collapsed row whose subtree is being skipped, or null when nothing is
    // skipped. Skipping by depth needs each row's descendants to follow it directly, all at
    // greater depth.
    var hideBelow: Int? = null
    for (r in categoryRows(categories)) {
        // Example with rows A(0), B(1), C(2), D(1), E(0) and A collapsed: hideBelow becomes 0 at
        // A. B, C and D are deeper and skipped. E is not deeper, so it is added and ends the skip.
        if (hideBelow != null && r.depth > hideBelow) continue
        // Each visible row sets hideBelow to its own depth if it is collapsed, and clears it
        // otherwise. A collapsed child under an expanded parent therefore hides only its own
        // subtree.
        hideBelow = if (r.category.id in collapsed.value) r.depth else null
        rows += r
    }
    // The subtitle counts every category, including those hidden under collapsed nodes.
    FullScreenPage(title = "Kategoriler", subtitle = "${categories.size} kategori", onBack = onBack, onClose = onClose) {
        Column(Modifier.fillMaxSize()) {
            // Top-level add: the pair is true with a null parent.
            TextButton(onClick = { adding.value = true to null }, modifier = Modifier.padding(horizontal = 8.dp)) {
                Icon(Icons.Default.Add, contentDescription = null)
                Text("Yeni kategori")
            }
            // Collapsing never empties the list, because the first row is always kept; rows is
            // empty only when categoryRows yields nothing.
            if (rows.isEmpty()) {
                Text("Henüz kategori yok.", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Uses the index-based items overload with key and contentType objects built over
                // rows. The key lambda reads each row's category id, so category ids must be
                // unique.
                items(
                    rows.size,
                    key = CategoryListItemKey({ (it as CategoryRow).category.id }, rows),
                    contentType = CategoryListContentType(CategoryListDefaultContentType, rows),
                ) { i ->
                    val row = rows[i]
                    // This id set drives the note count, so a parent's count also includes notes
                    // filed under its subcategories. It is recomputed for every visible row on
                    // each composition.
                    val ids = categoryWithDescendants(row.category.id, categories)
                    // The four state holders are passed down so the row's buttons can open the
                    // page's dialogs directly.
                    CategoryListRow(row, notes.count { it.categoryId in ids }, collapsed, adding, editing, deleting, onOpenCategory, onShare)
                }
            }
        }
    }
    // The dialogs are composed after FullScreenPage. Both save and dismiss reset adding, so the
    // dialog closes after a save.
    if (adding.value.first) {
        // A null initial means a new category. adding.value.second is the preset parent, which is
        // null for a top-level add.
        CategoryEditDialog(null, adding.value.second, categories, onSave = { onSave(it); adding.value = false to null }) {
            adding.value = false to null
        }
    }
    // Editing starts with the category's current parent selected.
    editing.value?.let { c ->
        CategoryEditDialog(c, c.parentId, categories, onSave = { onSave(it); editing.value = null }) { editing.value = null }
    }
    // When categoryPath returns null, the confirmation says the notes become uncategorized instead
    // of naming a parent.
    deleting.value?.let { c ->
        val parent = categoryPath(c.parentId, categories)
        // The dialog only describes where subcategories and notes go. Any moving of them is left
        // to onDelete.
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("\"${c.name}\" silinsin mi?") },
            text = {
                Text(
                    "Alt kategorileri bir üst seviyeye çıkar; içindeki notlar " +
                        (if (parent != null) "\"$parent\" kategorisine geçer." else "kategorisiz kalır.")
                )
            },
            confirmButton = { TextButton(onClick = { onDelete(c); deleting.value = null }) { Text("Sil") } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Vazgeç") } },
        )
    }
}

/** Ağaçta bir kategori: girinti, aç/kapat oku, simge, ad, not sayısı ve düğmeler. */
@Composable
private fun CategoryListRow(
    row: CategoryRow,
    noteCount: Int,
    collapsed: MutableState<Set<Int>>,
    adding: MutableState<Pair<Boolean, Int?>>,
    editing: MutableState<CategoryEntity?>,
    deleting: MutableState<CategoryEntity?>,
    onOpenCategory: (CategoryEntity) -> Unit,
    onShare: (CategoryEntity) -> Unit,
) {
    // The row taps open the category; the padding indents 20dp per level, e.g. depth 2 starts at 4
    // + 40 = 44dp.
    val c = row.category
    Row(
        Modifier.fillMaxWidth().clickable(onClick = CategoryOpenAction(onOpenCategory, c))
            .padding(start = (4 + 20 * row.depth).dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rows without children get a 48dp spacer instead of the toggle, so their icons and names
        // line up with rows that have one.
        if (row.hasChildren) IconButton(onClick = CategoryToggleCollapsed(c, collapsed)) { CategoryExpandIcon(c, collapsed).invoke() }
        else Spacer(Modifier.width(48.dp))
        Text(c.icon, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(c.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            Text("$noteCount not", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The four row buttons are shrunk to 36dp. They act only through action objects built from
        // this row's category and the shared states.
        IconButton(onClick = CategoryStartAdding(c, adding), modifier = Modifier.size(36.dp)) {
            Icon(Icons.Default.Add, contentDescription = "Alt kategori ekle")
        }
        IconButton(onClick = CategoryStartEditing(c, editing), modifier = Modifier.size(36.dp)) {
            Icon(Icons.Default.Edit, contentDescription = "Düzenle")
        }
        IconButton(onClick = CategoryShare(onShare, c), modifier = Modifier.size(36.dp)) {
            Icon(Icons.Default.Share, contentDescription = "Paylaş")
        }
        IconButton(onClick = CategoryStartDeleting(c, deleting), modifier = Modifier.size(36.dp)) {
            Icon(Icons.Default.Delete, contentDescription = "Sil")
        }
    }
}

/**
 * Yeni kategori ([initial] null, üst kategorisi [parentOfNew]) ya da düzenleme: ad, simge ve üst
 * kategori. Üst kategori seçicide kategorinin kendisi ve alt dalları yer almaz.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CategoryEditDialog(
    initial: CategoryEntity?,
    parentOfNew: Int?,
    categories: List<CategoryEntity>,
    onSave: (CategoryEntity) -> Unit,
    onDismiss: () -> Unit,
) {
    // The fields start from initial, or from an empty name and the folder icon for a new category.
    // Because they are remembered without keys, the dialog keeps its edits even if initial changes
    // while it is open.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var icon by remember { mutableStateOf(initial?.icon ?: "📁") }
    // The chosen parent id; null means top level.
    val parentId = remember { mutableStateOf(parentOfNew) }
    // Switches the dialog body between the form and the parent picker. The title, confirm button
    // and dismiss button all follow it, and in picker mode "Vazgeç" returns to the form instead of
    // closing.
    val pickParent = remember { mutableStateOf(false) }
    val rows = remember(categories) {
        // Removing the edited category and its subtree from the picker stops the user from
        // choosing the category itself or one of its descendants as its parent, which would create
        // a cycle. The rows are recomputed when categories changes.
        val own = initial?.let { categoryWithDescendants(it.id, categories) }.orEmpty()
        categoryRows(categories.filter { it.id !in own })
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (pickParent.value) "Üst kategori seç" else if (initial == null) "Yeni kategori" else "Kategoriyi düzenle") },
        text = {
            if (pickParent.value) {
                LazyColumn {
                    // The top-level entry sits at depth 0 and is selected when parentId is null;
                    // picking it also returns to the form.
                    item { PickRow("⬆️", "En üst seviye", 0, parentId.value == null) { parentId.value = null; pickParent.value = false } }
                    // CategoryEditDialogItem, composer'ı elle alan bir öğe içeriğidir: (scope, index, composer, changed).
                    @Suppress("UNCHECKED_CAST")
                    items(
                        rows.size,
                        key = CategoryEditDialogKey({ it.category.id }, rows),
                        contentType = CategoryEditDialogContentType(CategoryEditDialogDefaultContentType, rows),
                        itemContent = CategoryEditDialogItem(rows, parentId, pickParent) as @Composable LazyItemScope.(Int) -> Unit,
                    )
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text("Ad") }, singleLine = true)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        CATEGORY_ICONS.forEach { e -> FilterChip(selected = icon == e, onClick = { icon = e }, label = { Text(e) }) }
                    }
                    TextButton(onClick = { pickParent.value = true }) {
                        // Shows the chosen parent's path, or "En üst seviye" when categoryPath
                        // returns null.
                        Text("Üst kategori: " + (categoryPath(parentId.value, categories) ?: "En üst seviye"))
                    }
                }
            }
        },
        confirmButton = {
            if (!pickParent.value) {
                // Save is disabled while the name is blank, and the name is trimmed on save. For
                // an edit, initial is copied, so its id and other fields are kept. For a new
                // category, a fresh CategoryEntity with default fields is copied.
                TextButton(
                    enabled = name.isNotBlank(),
                    onClick = { onSave((initial ?: CategoryEntity(name = "")).copy(name = name.trim(), icon = icon, parentId = parentId.value)) },
                ) { Text("Kaydet") }
            }
        },
        dismissButton = {
            TextButton(onClick = { if (pickParent.value) pickParent.value = false else onDismiss() }) { Text("Vazgeç") }
        },
    )
}

/** CategoryPickRow'u bir @Composable içinden çağırır (düz fonksiyon, composer'ı ister). */
@Composable
private fun PickRow(icon: String, name: String, depth: Int, selected: Boolean, onClick: () -> Unit) =
    CategoryPickRow(icon, name, depth, selected, onClick, currentComposer, 0)
