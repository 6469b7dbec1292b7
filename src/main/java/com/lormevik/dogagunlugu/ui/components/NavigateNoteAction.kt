/*
 * Binds one note to a navigation callback, so invoking this no-argument function passes exactly
 * that note to it.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.MarkerEntity

internal class NavigateNoteAction(
    private val onNavigateToNote: (MarkerEntity) -> Unit,
    private val note: MarkerEntity
) : Function0<Unit> {
    override fun invoke() {
        onNavigateToNote(note)
    }
}
