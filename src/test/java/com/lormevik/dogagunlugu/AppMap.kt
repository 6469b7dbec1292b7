package com.lormevik.dogagunlugu

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/** The map of the app's map screen once its style is loaded; [waitFor] waits until its condition holds. */
fun appMap(compose: ComposeTestRule, sc: ActivityScenario<MainActivity>, waitFor: (() -> Boolean) -> Unit): MapLibreMap {
    var view: MapView? = null
    fun find(v: View) {
        if (v is MapView) view = v
        if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) }
    }
    compose.waitForIdle()
    sc.onActivity { find(it.window.decorView) }
    var map: MapLibreMap? = null
    view!!.getMapAsync { map = it }
    waitFor { map?.style != null }
    return map!!
}
