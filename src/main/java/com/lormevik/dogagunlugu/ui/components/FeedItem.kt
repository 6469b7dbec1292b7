/*
 * Wraps markers and routes in one sealed type that exposes a time and a key.
 */
package com.lormevik.dogagunlugu.ui.components

import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RouteEntity

sealed class FeedItem {
    abstract val time: Long
    abstract val key: String
    data class Note(val marker: MarkerEntity) : FeedItem() {
        override val time: Long get() = marker.timestamp
        /**
         * The n or r prefix keeps keys distinct across types: marker 5 gives n5 and route 5 gives
         * r5.
         */
        override val key: String get() = "n${marker.id}"
    }
    data class Route(val route: RouteEntity) : FeedItem() {
        override val time: Long get() = route.startTime
        override val key: String get() = "r${route.id}"
    }
}
