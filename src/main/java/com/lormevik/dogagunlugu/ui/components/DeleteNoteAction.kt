/*
 * Binds one note to a delete callback, so invoking this no-argument function passes exactly that
 * note to it.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.MarkerEntity

internal class DeleteNoteAction(
    private val onDeleteNote: (MarkerEntity) -> Unit,
    private val note: MarkerEntity
) : Function0<Unit> {
    override fun invoke() {
        onDeleteNote(note)
    }
}
