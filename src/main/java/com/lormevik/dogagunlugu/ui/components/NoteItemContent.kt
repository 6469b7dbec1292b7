/*
 * Renders one note card in a lazy list. The item at the given index is cast to MarkerEntity,
 * wrapped in a rounded Surface that animates size changes, and passed with every callback to
 * NoteDetailContent. Expansion is kept in the shared expandedNoteId state, which holds a single
 * id, and NoteDetailContent receives that state as well.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.MediaKind

/**
 * Holds the list data and callbacks once, so invoke can run for each index; items feeds the rows,
 * while the size of notes alone decides the single-note case.
 */
internal class NoteItemContent(
    private val items: List<Any?>,
    private val notes: List<MarkerEntity>,
    private val expandedNoteId: MutableState<Int?>,
    private val distanceFromMe: (MarkerEntity) -> Float?,
    private val onOpenMedia: (MediaKind, String) -> Unit,
    private val onNavigateToNote: (MarkerEntity) -> Unit,
    private val onEditNote: (MarkerEntity) -> Unit,
    private val onDeleteNote: (MarkerEntity) -> Unit,
    private val categoryPathOf: (String?) -> String?,
    private val linkedOf: (MarkerEntity) -> List<MarkerEntity>,
    private val onOpenLinked: (MarkerEntity) -> Unit,
    private val onShareNoteFile: (MarkerEntity) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast is unchecked, so any index whose item is not a MarkerEntity throws
        // ClassCastException; callers must pass only note rows.
        val n = (items[index] as MarkerEntity)
        // A single note is always shown expanded
        val expanded = expandedNoteId.value == n.id || notes.size == 1
        // animateContentSize makes the card height change smoothly when expanded flips, and the
        // bottom padding spaces the cards apart.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).animateContentSize(),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            // The computed flag and the writable expandedNoteId state are both passed, so the
            // detail content gets the current answer and the state behind it.
            NoteDetailContent(
                note = n,
                expanded = expanded,
                expandedNoteId = expandedNoteId,
                distanceFromMe = distanceFromMe,
                onOpenMedia = onOpenMedia,
                onNavigateToNote = onNavigateToNote,
                onEditNote = onEditNote,
                onDeleteNote = onDeleteNote,
                categoryPathOf = categoryPathOf,
                linkedOf = linkedOf,
                onOpenLinked = onOpenLinked,
                onShareNoteFile = onShareNoteFile,
            )
        }
    }
}
