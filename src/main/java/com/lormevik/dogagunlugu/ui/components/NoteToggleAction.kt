/*
 * Toggles which note is expanded in shared state, so a second press on the same note collapses it.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.data.MarkerEntity

internal class NoteToggleAction(
    private val note: MarkerEntity,
    private val expandedNoteId: MutableState<Int?>
) : Function0<Unit> {
    override fun invoke() {
        // An equal id clears the state to null; any other value, including null, becomes this
        // note's id.
        expandedNoteId.value = if (expandedNoteId.value == note.id) null else note.id
    }
}
