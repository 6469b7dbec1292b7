package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.data.RouteEntity

class MapViewModelVisibleRoutePointsCombiner {
    /**
     * Drops the active route's id: {1,2,3} with active id 2 gives {1,3}.
     */
    suspend operator fun invoke(ids: Set<Int>, active: RouteEntity?): Set<Int> {
        // Without an active route, -1 matches no id and the set is returned unchanged
        return ids - (active?.id ?: -1)
    }
}
