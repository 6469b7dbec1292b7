package com.lormevik.dogagunlugu.ui.map

/** MapLayers.hitTest'in bulduğu dokunulan nesne: bir not iğnesi ya da bir rota (çizgi veya bayrak). */
sealed class MapHit {
    data class Note(val id: Int) : MapHit()
    data class Route(val routeId: Int) : MapHit()
}
