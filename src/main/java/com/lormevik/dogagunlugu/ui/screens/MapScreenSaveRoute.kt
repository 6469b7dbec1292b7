/*
 * Saves a planned route. It shows a busy notice, densifies the points, looks up elevations and
 * saves the route under the typed or default name. It then clears the busy notice and stops with
 * an error message if saving fails. Otherwise it leaves plan mode, clears the plan points, shows
 * the route, reports success and selects the route after a short pause.
 */
package com.lormevik.dogagunlugu.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.ui.MapViewModel
import com.lormevik.dogagunlugu.ui.savePlannedRoute
import com.lormevik.dogagunlugu.utils.Elevation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.maplibre.android.geometry.LatLng

internal suspend fun mapScreenSaveRoute(
    pts: List<LatLng>,
    vm: MapViewModel,
    busy: MutableState<Pair<String, String>?>,
    planName: MutableState<String>,
    defaultName: String,
    planMode: MutableState<Boolean>,
    planPoints: MutableState<List<LatLng>>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    selectedRouteId: MutableState<Int?>,
) {
    setBusy(busy, "Plan kaydediliyor" to "Yükseklikler hesaplanıyor...")
    // Noktalar sikilastirilir, her biri icin yukseklik sorgulanir; yukseklik yoksa 0 kullanilir.
    val dense = densify(pts, 300)
    val elev = Elevation.lookup(dense.map { it.latitude to it.longitude })
    val triples = dense.mapIndexed { i, p ->
        Triple(p.latitude, p.longitude, elev?.getOrNull(i) ?: 0.0)
    }
    // A blank or whitespace-only typed name falls back to defaultName.
    val name = typedPlanName(planName).ifBlank { defaultName }
    val id = vm.savePlannedRoute(triples, name)
    setBusy(busy, null)
    // A null id means the save failed; busy is already cleared and the plan points are kept for
    // another try.
    if (id == null) {
        mapScreenShowMessage(scope, snackbar, "Plan kaydedilemedi")
        return
    }
    setPlanMode(planMode, false)
    setPlanPoints(planPoints, emptyList())
    vm.setRouteVisible(id, true)
    mapScreenShowMessage(
        scope, snackbar,
        "Plan kaydedildi" + if (elev == null) " (internet olmadığı için yükseklik bilgisi yok)" else "",
    )
    // Kisa bir beklemeden sonra kaydedilen rotayi sec.
    delay(300)
    selectRoute(selectedRouteId, id)
}
