package com.lormevik.dogagunlugu.ui.components

/** Çizim modu — harita üzerine alan/mesafe ölçme araçları. */
enum class DrawMode { NONE, AREA_PEN, AREA_POINTS, MEASURE }
