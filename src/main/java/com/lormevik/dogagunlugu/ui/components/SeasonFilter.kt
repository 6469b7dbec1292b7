/*
 * Filters observation times against the current date in the default time zone. Only earlier years
 * can match, either by calendar month or by three-month season. seasonName gives the Turkish label
 * of the current season.
 */
package com.lormevik.dogagunlugu.ui.components

import java.util.Calendar

/** Gözlem tarihine göre filtre (yalnız geçmiş yıllar). */
enum class SeasonFilter(val title: String) {
    NONE("Hepsi"), THIS_MONTH("Bu ay (geçmiş yıllar)"),
    THIS_SEASON("Bu mevsim (geçmiş yıllar)");

    fun matches(time: Long): Boolean {
        if (this == NONE) return true
        val now = Calendar.getInstance()
        val c = Calendar.getInstance().apply { timeInMillis = time }
        // A time in the current year or later is rejected. Example: a July time from an earlier
        // year matches THIS_MONTH only while the current month is July.
        if (c.get(Calendar.YEAR) >= now.get(Calendar.YEAR)) return false
        return when (this) {
            THIS_MONTH -> c.get(Calendar.MONTH) == now.get(Calendar.MONTH)
            THIS_SEASON -> seasonOf(c.get(Calendar.MONTH)) ==
                seasonOf(now.get(Calendar.MONTH))
            NONE -> true
        }
    }

    companion object {
        /**
         * Calendar months count from zero. December joins January and February as season 0, and
         * September to November fall to 3.
         */
        fun seasonOf(month: Int): Int = when (month) {
            Calendar.DECEMBER, Calendar.JANUARY, Calendar.FEBRUARY -> 0
            Calendar.MARCH, Calendar.APRIL, Calendar.MAY -> 1
            Calendar.JUNE, Calendar.JULY, Calendar.AUGUST -> 2
            else -> 3
        }
        fun seasonName(): String = when (seasonOf(
            Calendar.getInstance().get(Calendar.MONTH))) {
            0 -> "Kış"
            1 -> "İlkbahar"
            2 -> "Yaz"
            else -> "Sonbahar"
        }
    }
}
