package com.lormevik.dogagunlugu.ui

import android.net.Uri
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.ui.components.clampZoomableImageOffset
import com.lormevik.dogagunlugu.ui.components.settleMediaViewerDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Rules the note jobs rest on: saving a draft, and the media viewer's swipe and zoom limits. */
@RunWith(RobolectricTestRunner::class)
class NoteRulesTest {
    /**
     * A blank title falls back to the draft's fallback title; an attachment that cannot be copied
     * is counted but does not stop the save; a file the user removed is deleted.
     */
    @Test
    fun saveNoteFallsBackOnBlankTitleCountsFailedCopiesAndDeletesRemovedFiles() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<DogaGunluguApp>()
        freshInstall(app)
        // Held in a store that is cleared at the end, as an activity's would be, so its flows stop.
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[MapViewModel::class.java]
        val removed = File(MediaStorage.mediaDir(app), "doga_20260101-120000_1234_eski.png").apply { writeText("x") }
        val draft = NoteDraft(
            existingId = null, title = "  ", note = "Yaprak", icon = "🌸", latitude = 41.0, longitude = 29.0,
            altitude = null, keptMedia = emptyList(), newMedia = listOf(Uri.fromFile(File(app.cacheDir, "yok.png"))),
            removedMedia = listOf(removed.name), routeId = null, timestamp = null, fallbackTitle = "Not",
        )
        val result = vm.saveNote(draft)!!
        assertEquals(1, result.failedMedia)
        val saved = vm.dao.getMarker(result.id)!!
        assertEquals("Not", saved.title)
        assertEquals("", saved.mediaUris)
        assertFalse(removed.exists())
        store.clear()
    }

    /**
     * A swipe moves one page and stops at the ends; a call while a swipe settles is ignored; a
     * zoomed image may move only as far as its extra size.
     */
    @Test
    fun viewerSwipeSettlesOnePageStopsAtTheEndsAndZoomPanIsClamped() = runBlocking {
        val clock = object : MonotonicFrameClock {
            var t = 0L
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R { t += 16_000_000; return onFrame(t) }
        }
        val entries = listOf("a.jpg", "b.jpg")
        val animating = mutableStateOf(false)
        val width = mutableFloatStateOf(1000f)
        val index = mutableIntStateOf(0)
        val dragX = mutableFloatStateOf(-300f)
        runBlocking(clock) {
            settleMediaViewerDialog(this, animating, entries, width, index, dragX, -1)
            settleMediaViewerDialog(this, animating, entries, width, index, dragX, -1)
        }
        assertEquals(1, index.intValue)
        assertEquals(0f, dragX.floatValue)
        runBlocking(clock) { settleMediaViewerDialog(this, animating, entries, width, index, dragX, -1) }
        assertEquals(1, index.intValue)

        val size = mutableStateOf(IntSize(1000, 800))
        assertEquals(Offset(500f, -400f), clampZoomableImageOffset(size, Offset(900f, -900f), 2f))
        assertEquals(Offset.Zero, clampZoomableImageOffset(size, Offset(50f, 50f), 1f))
    }
}
