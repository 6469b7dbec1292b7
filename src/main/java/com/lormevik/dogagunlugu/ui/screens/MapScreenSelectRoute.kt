package com.lormevik.dogagunlugu.ui.screens

import androidx.compose.runtime.MutableState

// Haritada secili rotayi degistirir; null secimi kaldirir.
internal fun selectRoute(selectedRouteId: MutableState<Int?>, id: Int?) {
    selectedRouteId.value = id
}
