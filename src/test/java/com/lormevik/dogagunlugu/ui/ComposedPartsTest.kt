package com.lormevik.dogagunlugu.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import com.lormevik.dogagunlugu.ui.cloud.Bubble
import com.lormevik.dogagunlugu.ui.cloud.DaySeparator
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.ui.components.CategoryPickRow
import com.lormevik.dogagunlugu.ui.components.NoteItemContent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** UI pieces rendered on a Robolectric activity and tapped like a user would. */
@RunWith(RobolectricTestRunner::class)
class ComposedPartsTest {
    /**
     * The compiled list rows (category picker, comments) call CategoryPickRow, DaySeparator and
     * Bubble with an explicit composer. They must compose through it, and a tap on the category
     * row must pick it.
     */
    @Test
    fun rowsComposeThroughTheGivenComposerAndTheCategoryRowPicks() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val picked = mutableStateOf(0)
        val comment = JSONObject().put("body", "Merhaba").put("createdAt", 0L)
            .put("author", JSONObject().put("id", "u1").put("displayName", "Ece"))
        activity.setContent {
            Column {
                CategoryPickRow("🐦", "Kuşlar", 1, false, { picked.value++ }, currentComposer, 0)
                DaySeparator(0L, currentComposer, 0)
                Bubble(comment, true, true, {}, currentComposer, 0)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val compose = findCompose(root)!!
        assertTrue(compose.width > 0 && compose.height > 0)

        // The category row is the first child of the column, so a tap near the top left hits it.
        val loc = IntArray(2).also { compose.getLocationInWindow(it) }
        val x = loc[0] + 40f
        val y = loc[1] + 10f
        tap(root, x, y)
        assertEquals(1, picked.value)
    }

    /** In the notes list a tap on a note's header opens its detail, and a second tap closes it. */
    @Test
    fun noteRowHeaderTogglesTheExpandedNote() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val notes = listOf(
            MarkerEntity(id = 1, title = "Ardıç", note = "Yamaçta", latitude = 41.0, longitude = 29.0, iconType = "🌲"),
            MarkerEntity(id = 2, title = "Kaynak", note = "", latitude = 41.1, longitude = 29.1, iconType = "💧"),
        )
        val expanded = mutableStateOf<Int?>(null)
        val row = NoteItemContent(
            notes, notes, expanded, { null }, { _, _ -> }, {}, {}, {}, { null }, { emptyList() }, {}, {},
        )
        activity.setContent { LazyColumn { item { row(this, 0) } } }
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val loc = IntArray(2).also { findCompose(root)!!.getLocationInWindow(it) }
        tap(root, loc[0] + 80f, loc[1] + 30f)
        assertEquals(1, expanded.value)
        tap(root, loc[0] + 80f, loc[1] + 30f)
        assertEquals(null, expanded.value)
    }

    private fun tap(root: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun findCompose(v: View): View? {
        if (v.javaClass.name.endsWith("AndroidComposeView")) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findCompose(v.getChildAt(i))?.let { return it }
        return null
    }
}
