package com.lormevik.dogagunlugu.ui.map

/** Bir rotanın başlangıç ([isStart]) ya da bitiş bayrağı; MapLayers.setFlags çizer. */
data class FlagPoint(val latitude: Double, val longitude: Double, val routeId: Int, val isStart: Boolean)
