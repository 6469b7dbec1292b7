package com.lormevik.dogagunlugu.ui.screens

import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.utils.Geo
import kotlin.math.ceil
import org.maplibre.android.geometry.LatLng

// Rota planlama durumunu degistiren MapScreen lambdalari.

// Plan modunu acar/kapatir.
internal fun setPlanMode(planMode: MutableState<Boolean>, v: Boolean) {
    planMode.value = v
}

// Planin dokunulan noktalarini degistirir.
internal fun setPlanPoints(planPoints: MutableState<List<LatLng>>, v: List<LatLng>) {
    planPoints.value = v
}

// Ilerleme penceresinin (baslik, metin) durumu; null pencereyi kapatir.
internal fun setBusy(busy: MutableState<Pair<String, String>?>, v: Pair<String, String>?) {
    busy.value = v
}

// Planin yazilan adi.
internal fun typedPlanName(planName: MutableState<String>): String = planName.value

/**
 * Noktalar arasina ara noktalar koyar: her parca esit parcalara bolunur, boylece ardisik iki nokta
 * arasi [stepMeters]'i asmaz. Verilen noktalar ayni sirayla korunur.
 */
internal fun densify(points: List<LatLng>, stepMeters: Int): List<LatLng> {
    if (points.size < 2) return points
    val out = ArrayList<LatLng>()
    out.add(points[0])
    for (i in 1 until points.size) {
        val a = points[i - 1]
        val b = points[i]
        val d = Geo.distance(a.latitude, a.longitude, b.latitude, b.longitude)
        val parts = ceil(d / stepMeters.toDouble()).toInt().coerceAtLeast(1)
        for (k in 1 until parts) {
            val f = k.toDouble() / parts
            out.add(LatLng(a.latitude + (b.latitude - a.latitude) * f, a.longitude + (b.longitude - a.longitude) * f))
        }
        out.add(b)
    }
    return out
}
