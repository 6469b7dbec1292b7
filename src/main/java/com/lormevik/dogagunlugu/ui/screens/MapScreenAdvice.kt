package com.lormevik.dogagunlugu.ui.screens

import android.location.Location
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.utils.ReturnAdvisor

// Rota noktalari ve konuma gore donus onerisi.
internal suspend fun mapScreenAdvice(
    pts: List<RoutePointEntity>,
    loc: Location,
): ReturnAdvisor.Advice? = ReturnAdvisor.advise(pts, loc.latitude, loc.longitude)
