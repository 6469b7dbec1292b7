/*
 * Renders one route note as a detail block inside an animated visibility scope by handing the note
 * and the caller's callbacks to NoteDetailContent. Navigate, edit, delete and share callbacks are
 * each bound to this note by a small action object. Distance, category path and linked notes are
 * taken from the note's functions on every recomposition.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.animation.AnimatedVisibilityScope
import com.lormevik.dogagunlugu.data.MarkerEntity

internal class RouteNoteItem(
    private val note: MarkerEntity,
    private val distanceFromMe: (MarkerEntity) -> Float,
    private val onOpenMedia: (List<String>, Int) -> Unit,
    private val onNavigateToNote: (MarkerEntity) -> Unit,
    private val onEditNote: (MarkerEntity) -> Unit,
    private val onDeleteNote: (MarkerEntity) -> Unit,
    private val categoryPathOf: (MarkerEntity) -> String,
    private val linkedOf: (MarkerEntity) -> List<MarkerEntity>,
    private val onOpenLinked: (MarkerEntity) -> Unit,
    private val onShareNoteFile: ((MarkerEntity) -> Unit)?
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        NoteDetailContent(
            note,
            null,
            false,
            distanceFromMe(note),
            onOpenMedia,
            remember(onNavigateToNote, note) { NavigateNoteAction(onNavigateToNote, note) },
            remember(onEditNote, note) { EditNoteAction(onEditNote, note) },
            remember(onDeleteNote, note) { DeleteNoteAction(onDeleteNote, note) },
            false,
            Modifier.padding(top = 12.dp),
            categoryPathOf(note),
            linkedOf(note),
            onOpenLinked,
            onShareFile = onShareNoteFile?.let { f -> remember(f, note) { ShareNoteAction(f, note) } }
        )
    }
}
