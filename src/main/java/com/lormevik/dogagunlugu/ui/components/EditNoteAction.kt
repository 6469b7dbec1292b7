/*
 * Binds one note to an edit callback, so invoking this no-argument function passes exactly that
 * note to it.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.MarkerEntity

internal class EditNoteAction(
    private val onEditNote: (MarkerEntity) -> Unit,
    private val note: MarkerEntity
) : Function0<Unit> {
    override fun invoke() {
        onEditNote(note)
    }
}
