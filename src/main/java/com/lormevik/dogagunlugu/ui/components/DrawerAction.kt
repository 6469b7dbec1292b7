/*
 * Lists the actions a drawer menu item can trigger, from recording and data views to settings and
 * emergency.
 */
package com.lormevik.dogagunlugu.ui.components

/** Çekmece menüsü eylemleri. */
enum class DrawerAction {
    TOGGLE_RECORDING, FEED, NOTES, ROUTES, LIBRARY, CATEGORIES, LAYERS,
    OFFLINE, GPS_INFO, SHARE_LOCATION, EXPORT, IMPORT, SETTINGS,
    WEATHER, PLAN_ROUTE, STATS, ABOUT, SOS, AREAS, ACCOUNT,
    COMMUNITY, LIVE, EVENTS, DATA_TRANSFER, FEEDBACK,
}
