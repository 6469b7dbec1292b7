package com.lormevik.dogagunlugu.ui

/** Silinen rotayı haritadan da düşürür. */
fun MapViewModel.hideDeletedRoute(id: Int) = setRouteVisible(id, false)
