package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lormevik.dogagunlugu.data.ROUTE_KIND_PLANNED
import com.lormevik.dogagunlugu.data.RouteEntity

/**
 * Rota listesinin items() gövdesi: her rota için, seçiliyse işaretli bir
 * seçim satırı çizer.
 */
internal class RouteItemContent(
    private val items: List<Any?>,
    private val selected: MutableState<String>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws ClassCastException if items holds anything other than RouteEntity.
        val r = items[index] as RouteEntity
        val isSel = r.uuid == selected.value
        // Planned routes get the compass icon; every other kind gets the boot.
        val icon = if (r.kind == ROUTE_KIND_PLANNED) "🧭" else "🥾"
        val title = r.name
        val dateText = fmtDate(r.startTime, false)
        val distanceText = fmtDistance(r.totalDistanceMeters.toDouble())
        val body = "$dateText · $distanceText"
        // Keyed on r, so the click lambda is rebuilt only when this row's route changes.
        val onPick = remember(r) { { selected.value = r.uuid } }
        PickRow(isSel, icon, title, body, onPick)
    }
}
