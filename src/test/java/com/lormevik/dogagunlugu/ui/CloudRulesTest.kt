/*
 * Checks two helpers of the cloud screens: `sameDay`, with the default time zone pinned so local
 * midnight falls at a known instant, and `postTitle`, fed hand-built JSON posts.
 */
package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.ui.cloud.postTitle
import com.lormevik.dogagunlugu.ui.cloud.sameDay
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.TimeZone

/** Day separators between comments and the title a post's comment page opens with. */
@RunWith(RobolectricTestRunner::class)
class CloudRulesTest {
    @Test
    fun sameDaySplitsAtLocalMidnight() {
        // The default zone is restored in finally, so other tests keep their own.
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul"))
        try {
            // The month is 1-based here; clear() zeroes the milliseconds and all fields not set.
            fun at(y: Int, m: Int, d: Int, h: Int, min: Int, s: Int = 0) =
                Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, min, s) }.timeInMillis
            // One second apart, but on either side of midnight, so not the same day.
            assertFalse(sameDay(at(2024, 5, 1, 23, 59, 59), at(2024, 5, 2, 0, 0)))
            assertTrue(sameDay(at(2024, 5, 2, 0, 0), at(2024, 5, 2, 23, 59)))
            // 2 May 2023 and 1 May 2024 are both day 122 of their year.
            assertFalse(sameDay(at(2023, 5, 2, 12, 0), at(2024, 5, 1, 12, 0)))
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun postTitleFallsBackFromRecordToCaptionToPlainLabel() {
        val ref = JSONObject().put("title", "Kaçkar turu")
        // The record's title wins. A blank title falls back to the first non-blank line of the
        // caption, trimmed. With no record and an empty caption, the plain label is used.
        assertEquals("Kaçkar turu", postTitle(JSONObject().put("ref", ref).put("caption", "Harika")))
        assertEquals("Sis vardı", postTitle(JSONObject().put("ref", JSONObject().put("title", " ")).put("caption", "\n Sis vardı \nama güzel")))
        assertEquals("Gönderi", postTitle(JSONObject().put("caption", "")))
    }
}
