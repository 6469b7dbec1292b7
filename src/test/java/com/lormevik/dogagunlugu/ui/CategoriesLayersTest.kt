/*
 * Launches MainActivity under Robolectric on a fresh local install and checks the category tree,
 * the map's note filter and its base style against the Room DAO, SettingsRepository and the map's
 * GeoJSON sources. The first test builds categories and a note through the screens. The second
 * puts a tree, notes and a filter in place before launch, then moves, deletes, shares, opens and
 * collapses through the UI. `categories()` and `markers()` read the DAO again on every call. All
 * waiting goes through `until`, which idles the main looper inside compose.waitUntil so that
 * database results reach the screen.
 */
package com.lormevik.dogagunlugu.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.appMap
import com.lormevik.dogagunlugu.data.CategoryEntity
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Categories and the layers sheet, driven through the app's own screens from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class CategoriesLayersTest {
    /**
     * Dispatchers.Main is passed as the effect context for composition; this overload is
     * experimental, hence the opt-in.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    private val app get() = ApplicationProvider.getApplicationContext<DogaGunluguApp>()
    private val dao get() = app.database.mapDao()

    @Before
    fun setUp() {
        freshInstall(app)
        SettingsRepository.setUserName("Ayşe")
        AccountStore.setMode(AppMode.LOCAL)
    }

    /**
     * Keyed by name; if two rows share a name, the last one read wins.
     */
    private fun categories() = runBlocking { dao.getAllCategoriesOnce() }.associateBy { it.name }
    private fun markers() = runBlocking { dao.getAllMarkersOnce() }.associateBy { it.title }

    /** Waits for background work; the main looper runs in between so results reach the screen. */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        check()
    }

    /**
     * Waits until at least one node matches, then returns a single-node interaction, which fails
     * later if several nodes match. `inDialog` keeps only nodes inside a dialog.
     */
    private fun node(text: String, inDialog: Boolean = false): SemanticsNodeInteraction {
        val m = if (inDialog) hasText(text) and hasAnyAncestor(isDialog()) else hasText(text)
        until { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(m)
    }

    /**
     * The drawer item already exists while the drawer slides in; a left bound of zero or more
     * means it is fully in view before the scroll and the click.
     */
    private fun openPage(drawerText: String) {
        compose.onNodeWithContentDescription("Menü").performClick()
        val item = compose.onNode(hasText(drawerText) and hasClickAction())
        compose.waitUntil(5_000) { item.fetchSemanticsNode().boundsInRoot.left >= 0f }
        item.performScrollTo().performClick()
    }

    /** The category dialog: name, then Kaydet. */
    private fun nameAndSave(name: String) {
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(name)
        node("Kaydet", inDialog = true).performClick()
        until { name in categories() }
    }

    private fun theMap(sc: ActivityScenario<MainActivity>) = appMap(compose, sc) { ok -> until(ok) }

    /**
     * Note ids from the map's notes source; a missing style or source gives an empty set.
     */
    private fun MapLibreMap.noteIds() = style?.getSourceAs<GeoJsonSource>("doga-notes-src")?.featureCollection
        ?.features().orEmpty().map { it.getNumberProperty("id").toInt() }.toSet()

    @Test
    fun buildATreeFileANoteFilterTheMapAndSwitchTheBaseStyleAndTrails() {
        val server = StandInServer.start()
        StandInServer.routePublicHosts()
        // An uncategorised note inserted before launch; it should drop off the map once a category
        // filter is set.
        val other = runBlocking { dao.insertMarker(MarkerEntity(title = "Çeşme", note = "", latitude = 41.0, longitude = 29.0, iconType = "💧")) }.toInt()
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            val map = theMap(sc)
            openPage("Kategoriler")
            node("Yeni kategori").performClick()
            node("🐦", inDialog = true).performClick()
            nameAndSave("Kuşlar")
            // The row's "Alt kategori ekle" opens the dialog with the row as parent.
            compose.onNodeWithContentDescription("Alt kategori ekle").performClick()
            // Waiting for this label confirms that the dialog opened with Kuşlar as the parent.
            node("Üst kategori: Kuşlar", inDialog = true)
            nameAndSave("Serçegiller")
            val cats = categories()
            assertEquals(cats.getValue("Kuşlar").id, cats.getValue("Serçegiller").parentId)
            assertEquals("🐦", cats.getValue("Kuşlar").icon)
            compose.onNodeWithContentDescription("Kapat").performClick()

            // A quick note filed under the child category.
            compose.onAllNodes(hasClickAction())[1].performClick()
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Serçe")
            compose.onNodeWithText("Kategori: Kategorisiz").performScrollTo().performClick()
            node("Serçegiller").performClick()
            compose.onNodeWithText("Kaydet").performScrollTo().performClick()
            until { "Serçe" in markers() }
            val serce = markers().getValue("Serçe")
            assertEquals(cats.getValue("Serçegiller").id, serce.categoryId)
            // Without a filter both notes are on the map.
            until { map.noteIds() == setOf(other, serce.id) }

            // Filtering by the parent keeps the notes of its sub-categories only.
            openPage("Harita katmanı ve filtre")
            node("🐦 Kuşlar").performClick()
            // The uncategorised note disappears, and the child's note stays because the filter on
            // the parent covers its sub-categories.
            until { map.noteIds() == setOf(serce.id) }
            // Only the parent's id is stored; the children are added when the filter is applied,
            // not saved in the setting.
            assertEquals(setOf(cats.getValue("Kuşlar").id), SettingsRepository.categoryFilter.value)

            // Satellite is a raster style built from tile URLs; the trails overlay is added on top.
            assertEquals("https://tiles.openfreemap.org/styles/liberty", map.style!!.uri)
            node("Uydu").performClick()
            until { map.style?.json?.contains("World_Imagery") == true }
            // A style built from JSON has no URI, so a null uri shows the switch happened.
            assertNull(map.style!!.uri)
            assertEquals("SATELLITE", SettingsRepository.mapStyle.value)
            node("Yürüyüş parkurları").performScrollTo().performClick()
            // Waits until the trails source appears in the current style.
            until { map.style?.getSource("doga-trails-src") != null }
            // The new style gets the filtered notes again.
            until { map.noteIds() == setOf(serce.id) }
        }
        server.stop()
    }

    @Test
    fun movingAChildAndDeletingAParentKeepTheSubtreeAndTheNotes() {
        // Doğa and Bitkiler are roots, Kuşlar sits under Doğa and Kartal under Kuşlar; the four
        // ids are unpacked in that order.
        val (doga, kuslar, kartal, bitkiler) = runBlocking {
            val d = dao.insertCategory(CategoryEntity(name = "Doğa")).toInt()
            val k = dao.insertCategory(CategoryEntity(name = "Kuşlar", parentId = d)).toInt()
            listOf(d, k, dao.insertCategory(CategoryEntity(name = "Kartal", parentId = k)).toInt(),
                dao.insertCategory(CategoryEntity(name = "Bitkiler")).toInt())
        }
        runBlocking {
            dao.insertCategory(CategoryEntity(name = "Serçe", parentId = kuslar))
            dao.insertMarker(MarkerEntity(title = "Kuş sesi", note = "", latitude = 41.0, longitude = 29.0, iconType = "🐦", categoryId = kuslar))
            dao.insertMarker(MarkerEntity(title = "Yuva", note = "", latitude = 41.0, longitude = 29.0, iconType = "🦅", categoryId = kartal))
        }
        // The filter is set before launch, so the test can check what deleting Kuşlar does to it.
        SettingsRepository.setCategoryFilter(setOf(kuslar, bitkiler))
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            openPage("Kategoriler")
            // Tree order: Bitkiler, Doğa, Kuşlar, Kartal, Serçe.
            node("Kartal")
            // There is one edit button per row, so index 3 is Kartal's.
            compose.onAllNodesWithContentDescription("Düzenle")[3].performClick()
            // The parent is shown as its full path joined by "›".
            node("Üst kategori: Doğa › Kuşlar", inDialog = true).performClick()
            // The picker leaves out the category itself.
            assertTrue(compose.onAllNodes(hasText("Kartal") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isEmpty())
            node("Bitkiler", inDialog = true).performClick()
            node("Üst kategori: Bitkiler", inDialog = true)
            node("Kaydet", inDialog = true).performClick()
            // Waits until the move reaches the DAO before the next step reads the new order.
            until { categories().getValue("Kartal").parentId == bitkiler }

            // Deleting Kuşlar (now: Bitkiler, Kartal, Doğa, Kuşlar, Serçe) lifts Serçe to Doğa and
            // moves its note to Doğa; Kartal and its note stay under Bitkiler.
            node("Kuşlar")
            // In the new order, index 3 is Kuşlar's delete button.
            compose.onAllNodesWithContentDescription("Sil")[3].performClick()
            // The confirmation text names the parent that will take over the notes.
            node("Alt kategorileri bir üst seviyeye çıkar; içindeki notlar \"Doğa\" kategorisine geçer.")
            node("Sil", inDialog = true).performClick()
            until { "Kuşlar" !in categories() }
            assertEquals(doga, categories().getValue("Serçe").parentId)
            assertEquals(doga, markers().getValue("Kuş sesi").categoryId)
            assertEquals(kartal, markers().getValue("Yuva").categoryId)
            // The deleted id leaves the filter and Bitkiler stays; Doğa, which took over the
            // notes, is not added.
            until { SettingsRepository.categoryFilter.value == setOf(bitkiler) }

            // Sharing Doğa (third row now) hands its .doga package to the share sheet.
            compose.onAllNodesWithContentDescription("Paylaş")[2].performClick()
            var shared: Intent? = null
            // Holds on to the first activity intent found and stops polling once it is set.
            until { sc.onActivity { a -> shadowOf(a).nextStartedActivity?.let { shared = it } }; shared != null }
            val send = shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("Doğa.doga", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)

            // Opening Doğa lists the notes of its sub-tree; back returns to the tree.
            node("Doğa").performClick()
            node("Kuş sesi")
            // Yuva is not listed because Kartal moved under Bitkiler and left Doğa's sub-tree.
            assertTrue(compose.onAllNodesWithText("Yuva").fetchSemanticsNodes().isEmpty())
            compose.onNodeWithContentDescription("Geri").performClick()

            // Collapsing Doğa hides its sub-tree.
            compose.onAllNodesWithContentDescription("Aç/kapat")[1].performClick()
            until { compose.onAllNodesWithText("Serçe").fetchSemanticsNodes().isEmpty() }
        }
    }
}
