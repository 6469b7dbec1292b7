@file:JvmName("WeatherKt")

package com.lormevik.dogagunlugu.utils

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** Sayısal boş-değer okuyucuları: anahtar eksik / null / NaN ise null döner. */
internal fun JSONObject.optDoubleOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    var v: Double? = null
    // optDouble also parses numeric strings. Anything unparsable gives NaN and so null.
    val parsed = optDouble(key)
    if (!parsed.isNaN()) v = parsed
    return v
}

internal fun JSONObject.optIntOrNull(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    var v: Int? = null
    val parsed = optDouble(key)
    // roundToInt rounds half up (2.5 → 3) and clamps values beyond the Int range.
    if (!parsed.isNaN()) v = parsed.roundToInt()
    return v
}

/** Dizi hücresinin tamsayıya yuvarlanmış değeri; sınır dışı / null / NaN ise null. */
internal fun JSONArray.iAt(i: Int): Int? = dAt(i)?.roundToInt()

/** Dizi hücresinin değeri; sınır dışı / null / NaN ise null. */
internal fun JSONArray.dAt(i: Int): Double? =
    if (i >= length() || isNull(i)) null else optDouble(i).takeIf { !it.isNaN() }
