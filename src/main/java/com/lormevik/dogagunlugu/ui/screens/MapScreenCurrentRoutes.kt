package com.lormevik.dogagunlugu.ui.screens

import androidx.compose.runtime.State
import com.lormevik.dogagunlugu.data.RouteEntity

// MapScreen'deki rota listesinin o anki degeri.
internal fun currentRoutes(routes: State<List<RouteEntity>>): List<RouteEntity> = routes.value
