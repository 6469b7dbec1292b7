/*
 * After a fixed wait, checks whether the finished route's id is in the current route list. If it
 * is, that route becomes selected; if not, a snackbar says the empty route was not saved.
 */
package com.lormevik.dogagunlugu.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lormevik.dogagunlugu.data.RouteEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Biten rota listede varsa secilir, yoksa kaydedilmedigi bildirilir.
internal suspend fun mapScreenFinishedCheck(
    finishedId: Int?,
    routes: State<List<RouteEntity>>,
    selectedRouteId: MutableState<Int?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    delay(1200)
    // A null finishedId matches no route id, so it falls to the message branch.
    val saved = currentRoutes(routes).any { it.id == finishedId }
    if (saved) {
        selectRoute(selectedRouteId, finishedId)
    } else {
        mapScreenShowMessage(scope, snackbar, "Rota boş olduğu için kaydedilmedi")
    }
}
