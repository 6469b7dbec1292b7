/*
 * Binds one note to a share callback, so invoking this no-argument function passes exactly that
 * note to it.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.MarkerEntity

internal class ShareNoteAction(
    private val onShareNoteFile: (MarkerEntity) -> Unit,
    private val note: MarkerEntity
) : Function0<Unit> {
    override fun invoke() {
        onShareNoteFile(note)
    }
}
