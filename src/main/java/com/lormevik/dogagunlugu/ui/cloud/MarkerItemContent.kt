/*
 * Draws one marker row for a list index: the item is cast to MarkerEntity, its uuid is compared
 * against the shared selection, and its fields are passed to PickRow.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lormevik.dogagunlugu.data.MarkerEntity

/**
 * İşaret listesinin items() gövdesi: her işaret için, seçiliyse işaretli bir
 * seçim satırı çizer.
 */
internal class MarkerItemContent(
    private val items: List<Any?>,
    private val selected: MutableState<String>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val m = items[index] as MarkerEntity
        val isSel = m.uuid == selected.value
        val icon = if (m.hasLocation) "📍" else "📚"
        val title = m.title
        val dateText = fmtDate(m.timestamp, false)
        // Keyed on m, so the click handler survives recomposition; clicking stores this marker's
        // uuid as the selection.
        val onPick = remember(m) { { selected.value = m.uuid } }
        PickRow(isSel, icon, title, dateText, onPick)
    }
}
