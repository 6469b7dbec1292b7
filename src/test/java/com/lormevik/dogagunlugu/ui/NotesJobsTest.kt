/*
 * Runs the field-note features end to end under Robolectric: each test resets the app, seeds notes
 * straight into Room through the DAO where needed, launches MainActivity and works its Compose
 * screens by visible text, content descriptions and click actions. It then checks the database
 * rows, media files, started intents or toasts. setUp puts every test on a fresh install with a
 * user name and local mode before any activity starts. The helpers node, until and openPage absorb
 * the delays between a tap and its effect: Room data reaching the screen, the drawer sliding in
 * and background work posting back to the main looper.
 */
package com.lormevik.dogagunlugu.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.data.CategoryEntity
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.data.NoteLinkEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.data.mediaList
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.MediaStoreStandIn
import standin.StandInServer
import java.io.File

/** The field-note jobs, each driven through the app's own screens from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class NotesJobsTest {
    /**
     * The empty rule does not set content itself. It finds whatever the activity launched by each
     * test composes, which is why every test opens its own ActivityScenario.
     */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule
    // Effects run on the main thread as in the app (toasts after background work).
    val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * Getters, so the context and DAO are fetched when used, after setUp has run freshInstall.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DogaGunluguApp>()
    private val dao get() = app.database.mapDao()

    @Before
    fun setUp() {
        freshInstall(ApplicationProvider.getApplicationContext())
        SettingsRepository.setUserName("Ayşe")
        AccountStore.setMode(AppMode.LOCAL)
    }

    /**
     * Reads the table once, without observing it, so callers poll this inside until.
     */
    private fun markers() = runBlocking { dao.getAllMarkersOnce() }

    /** A small real PNG under [dir]: red on the left half, blue on the right. */
    private fun png(dir: File, name: String) = File(dir, name).apply {
        // 40×40 with columns 0–19 red and 20–39 blue, which puts the colour edge exactly in the
        // middle; the viewer test tracks that edge to measure panning.
        val bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        for (x in 0 until 40) for (y in 0 until 40) bmp.setPixel(x, y, if (x < 20) Color.RED else Color.BLUE)
        outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A located note with one photo in the app's media folder. */
    private fun seedNote(title: String): MarkerEntity {
        // The viewer later shows this file as "kus.png", the part after the media-name prefix.
        val entry = png(MediaStorage.mediaDir(app), "doga_20260101-120000_1234_kus.png").name
        val id = runBlocking {
            // mediaUris holds the bare file name of one entry, so mediaList().single() works on
            // the result.
            dao.insertMarker(MarkerEntity(title = title, note = "Soğuk su", latitude = 41.0, longitude = 29.0, iconType = "💧", mediaUris = entry))
        }
        // insertMarker returns the new row id as a Long. Reading the row back gives the fields it
        // filled by default, such as uuid.
        return markers().first { it.id == id.toInt() }
    }

    /** The node with [text], once Room's data has reached the screen. */
    private fun node(text: String, unmerged: Boolean = false): SemanticsNodeInteraction {
        // Polls for up to 5 s. With unmerged the search runs on the tree before semantics merging,
        // for text that sits inside a merged parent.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, useUnmergedTree = unmerged).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text, useUnmergedTree = unmerged)
    }

    private fun openPage(drawerText: String) {
        compose.onNodeWithContentDescription("Menü").performClick()
        // A substring match, so the drawer item is found even when its text holds more than
        // drawerText.
        val item = compose.onNode(hasText(drawerText, substring = true) and hasClickAction())
        // The drawer slides in; its items take taps once on screen.
        compose.waitUntil(5_000) { item.fetchSemanticsNode().boundsInRoot.left >= 0f }
        // Items below the screen are scrolled to before the tap.
        item.performScrollTo().performClick()
    }

    private fun openNoteInList(title: String) {
        openPage("Saha notları")
        // node waits for the list's data before tapping the title.
        node(title).performClick()
    }

    /** Waits for background work; the main looper runs in between so results reach the screen. */
    private fun until(check: () -> Boolean) = compose.waitUntil(5_000) {
        // Idling the main looper on every poll runs callbacks posted there by background work,
        // which the wait alone would not run.
        shadowOf(Looper.getMainLooper()).idle()
        check()
    }

    @Test
    fun quickNoteWithTitleCategoryAndPhotoIsSavedWithWeatherAndListed() {
        // The server is started and public hosts are routed to it, so the weather request made
        // after saving gets an answer.
        val server = StandInServer.start()
        StandInServer.routePublicHosts()
        // The category is inserted before launch so the category picker lists it.
        val categoryId = runBlocking { dao.insertCategory(CategoryEntity(name = "Kuşlar", icon = "🐦")) }.toInt()
        // The photo lives in the cache folder, outside the media folder, so saving has to copy it;
        // its length is compared with the copy below.
        val photo = png(app.cacheDir, "serce.png")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The action column's first button (its icon carries no label) is the quick note.
            compose.onAllNodes(hasClickAction())[1].performClick()
            compose.onNodeWithText("Yeni not").assertIsDisplayed()
            // The first text field of the form is the title.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Serçe sürüsü")
            compose.onNodeWithText("Kategori: Kategorisiz").performScrollTo().performClick()
            node("Kuşlar").performClick()
            compose.onNodeWithText("Fotoğraf/Video").performScrollTo().performClick()
            scenario.onActivity { a ->
                val shadow = shadowOf(a)
                // Answers the picker the form started for a result with the photo's file URI, as
                // if the user had chosen it.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            // Before saving, the attachment is listed under its file name.
            node("serce.png").assertExists()
            compose.onNodeWithText("Kaydet").performScrollTo().performClick()

            until { markers().isNotEmpty() }
            val note = markers().single()
            assertEquals("Serçe sürüsü", note.title)
            assertEquals(categoryId, note.categoryId)
            // The stored entry maps back to the original name, and the resolved file has the
            // photo's exact length.
            val media = note.mediaList().single()
            assertEquals("serce.png", MediaStorage.displayName(media))
            assertEquals(photo.length(), MediaStorage.resolve(app, media)!!.length())
            // The confirmation text, searched unmerged.
            node("Not kaydedildi", unmerged = true)
            // Weather is filled in after the note is saved, so it is waited for on its own.
            until { markers().single().weatherJson != null }

            openPage("Saha notları")
            compose.onNodeWithText("Serçe sürüsü").assertIsDisplayed()
        }
        server.stop()
    }

    @Test
    fun aNoteIsEditedThenDeletedFromTheNotesList() {
        // Automatic weather is off and no server is started here, so saving makes no weather
        // request.
        SettingsRepository.setWeatherAuto(false)
        val seeded = seedNote("Kaynak")
        // The photo file is resolved before launch so its deletion can be checked afterwards.
        val photo = MediaStorage.resolve(app, seeded.mediaList().single())!!
        ActivityScenario.launch(MainActivity::class.java).use {
            openNoteInList("Kaynak")
            compose.onNodeWithText("Düzenle").performClick()
            compose.onNodeWithText("Notu düzenle").assertIsDisplayed()
            // Replacement rather than input, so the old title does not stay in front of the new
            // text.
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Kaynak suyu")
            compose.onNodeWithText("Kaydet").performScrollTo().performClick()
            until { markers().single().title == "Kaynak suyu" }
            // The same uuid shows that the edit changed the existing row instead of adding a note.
            assertEquals(seeded.uuid, markers().single().uuid)
            node("Not güncellendi", unmerged = true)

            compose.onNodeWithText("Sil").performClick()
            // The first Sil opens the confirmation dialog; only the Sil inside the dialog deletes.
            compose.onNode(hasText("Sil") and hasAnyAncestor(isDialog())).performClick()
            until { markers().isEmpty() }
            // The note's photo file is removed as well, and it may go after the row, so it gets
            // its own poll.
            until { !photo.exists() }
            compose.onNodeWithText("Kaynak suyu").assertDoesNotExist()
        }
    }

    @Test
    fun aLibraryNoteLinkedFromAFieldNoteShowsFromBothSides() {
        SettingsRepository.setWeatherAuto(false)
        val libraryId = runBlocking {
            // A library note has no location (hasLocation false, coordinates 0, 0).
            dao.insertMarker(MarkerEntity(title = "Ardıç", note = "Juniperus", latitude = 0.0, longitude = 0.0, iconType = "📚", hasLocation = false))
        }.toInt()
        val field = seedNote("Yamaç")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A GPS fix a few kilometres from the seeded note at 41.0, 29.0, so field notes can show a
        // distance.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.02; longitude = 29.05; time = System.currentTimeMillis() })
        ActivityScenario.launch(MainActivity::class.java).use {
            // Only a located note shows how far it is from the user.
            openPage("Kütüphane")
            node("Ardıç")
            // No " km" text shows for the unlocated library note.
            compose.onNode(hasText(" km", substring = true)).assertDoesNotExist()
            compose.onNodeWithContentDescription("Kapat").performClick()
            openPage("Saha notları")
            // At least one " km" distance shows in the field notes list.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText(" km", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            node("Yamaç").performClick()
            compose.onNodeWithText("Düzenle").performClick()
            // The edit form lists library notes by icon and title; tapping one links it.
            node("📚 Ardıç").performScrollTo().performClick()
            compose.onNodeWithText("Kaydet").performScrollTo().performClick()
            // Exactly one link row is stored, from the field note to the library note.
            until { runBlocking { dao.getLinksForNote(field.id) } == listOf(NoteLinkEntity(field.id, libraryId)) }

            compose.onNodeWithText("Bağlı kütüphane notları").assertIsDisplayed()
            compose.onNodeWithText("Ardıç").performClick()
            // Opened from the library side, the same link lists the field note under where it was
            // found.
            compose.onNodeWithText("Sahada bulunduğu yerler").assertIsDisplayed()
            compose.onNodeWithText("Yamaç").assertIsDisplayed()
        }
    }

    @Test
    fun navigatingToANoteHandsItsPlaceToGoogleMaps() {
        SettingsRepository.setWeatherAuto(false)
        seedNote("Kaynak")
        ActivityScenario.launch(MainActivity::class.java).use {
            openNoteInList("Kaynak")
            // Git opens a choice of map apps headed by the note's icon and title.
            compose.onNodeWithText("Git").performClick()
            compose.onNodeWithText("💧 Kaynak").assertIsDisplayed()
            compose.onNodeWithText("Google").performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("com.google.android.apps.maps", started.`package`)
            // The destination carries the note's coordinates with six decimals.
            assertEquals("https://www.google.com/maps/dir/?api=1&destination=41.000000,29.000000", started.dataString)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoOpensInTheViewerAndIsSavedToThePhone() {
        SettingsRepository.setWeatherAuto(false)
        // Registers MediaStoreStandIn under MediaStore.AUTHORITY, so gallery inserts land there
        // and the query below can read them back.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val note = seedNote("Kaynak")
        val photo = MediaStorage.resolve(app, note.mediaList().single())!!
        val second = png(MediaStorage.mediaDir(app), "doga_20260101-120500_4321_dal.png").name
        // A second entry is appended after a comma, giving the viewer two pages, hence "1 / 2".
        runBlocking { dao.updateMarker(note.copy(mediaUris = note.mediaUris + "," + second)) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openNoteInList("Kaynak")
            // Matches nodes that carry neither text nor a content description.
            val unlabeled = SemanticsMatcher("no text or description") {
                SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
            }
            // The photo thumbnails are the only unlabeled buttons in the list; the first opens the viewer.
            compose.onAllNodes(hasClickAction() and unlabeled and hasAnyAncestor(hasScrollToIndexAction()))[0].performClick()
            compose.onNodeWithText("1 / 2").assertIsDisplayed()
            compose.onNodeWithText("kus.png").assertIsDisplayed()
            // Viewer bar: close, share, save, save all, open with.
            compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[2].performClick()
            until { ShadowToast.getTextOfLatestToast() != null }
            // The toast names the gallery folder the photo went to.
            assertEquals("Kaydedildi: Galeri › Resimler/DogaGunlugu", ShadowToast.getTextOfLatestToast())
            // Exactly one row: the shown name without prefix, the Pictures/DogaGunlugu path,
            // IS_PENDING 0 once the write has finished, and the source file's size.
            app.contentResolver.query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)!!.use { c ->
                assertTrue(c.moveToFirst())
                assertEquals("kus.png", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)))
                assertEquals("Pictures/DogaGunlugu", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)))
                assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)))
                assertEquals(photo.length(), c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)))
                assertFalse(c.moveToNext())
            }

            // Zoomed in, a one-finger drag pans the photo with the finger and keeps the page.
            val viewer = compose.onNode(isDialog())
            /** One drawing of the viewer; the result reads the pixel [dx] px right of its middle. */
            fun shot(): (Float) -> Int {
                // Draws the latest dialog's decor view into a bitmap. The NATIVE graphics mode on
                // this test makes draw produce real pixels, and mid is the dialog's centre in
                // window coordinates.
                val v = ShadowDialog.getLatestDialog().window!!.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                val mid = viewer.fetchSemanticsNode().boundsInWindow.center
                return { dx -> bmp.getPixel((mid.x + dx).toInt(), mid.y.toInt()) }
            }
            // The image has loaded once the pixel 40 px left of the middle is red, from the
            // image's left half.
            compose.waitUntil(5_000) { Color.red(shot()(-40f)) > 200 }
            // The double tap zooms in before the drag.
            viewer.performTouchInput { doubleClick(center) }
            // A 60 px leftward drag over 300 ms.
            viewer.performTouchInput { swipe(center, center - Offset(60f, 0f), 300) }
            // Still page 1, so the drag panned the image instead of turning the page.
            compose.onNodeWithText("1 / 2").assertIsDisplayed()
            // The red-blue edge was in the middle; it moved 60 px left with the finger.
            val pixel = shot()
            // After the edge moves from 0 to -60 px, -45 lies right of it (blue) and -75 left of
            // it (red).
            assertTrue(Color.blue(pixel(-45f)) > Color.red(pixel(-45f)))
            assertTrue(Color.red(pixel(-75f)) > Color.blue(pixel(-75f)))
        }
    }
}
