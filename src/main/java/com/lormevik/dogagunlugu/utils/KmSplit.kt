package com.lormevik.dogagunlugu.utils

/** Rotanın bir km bölümü: sıra no, uzunluk (m), süre (ms), tırmanış ve iniş (m). */
class KmSplit(
    val index: Int,
    val distance: Float,
    val durationMs: Long,
    val gain: Float,
    val loss: Float
)
