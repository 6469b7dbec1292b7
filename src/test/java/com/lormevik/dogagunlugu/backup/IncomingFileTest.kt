/*
 * Drives MainActivity through Compose UI along two paths into the import screen. The first is a
 * .doga file delivered as an ACTION_VIEW intent, once at launch and once more through onNewIntent
 * while the app is open. The second is a full backup saved and then restored from the local
 * transfer page, with the system file picker answered by Robolectric. Setup resets the install,
 * sets the user name and puts the account store in local mode. waitFor polls the semantics tree
 * for a text fragment for up to 20 seconds, because exports and imports finish asynchronously and
 * their dialogs appear only afterwards.
 */
package com.lormevik.dogagunlugu.backup

import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onNodeWithContentDescription
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A .doga package opened from another app ("Bununla aç") lands in the import preview. */
@RunWith(RobolectricTestRunner::class)
class IncomingFileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dao get() = (context as DogaGunluguApp).database.mapDao()

    @Before
    fun setUp() {
        freshInstall(context)
        SettingsRepository.setUserName("Ayşe")
        AccountStore.setMode(AppMode.LOCAL)
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        // The match is a substring, so a fragment of a longer message is enough to end the wait.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aNotePackageOpenedFromAnotherAppIsPreviewedAndImported() {
        // A friend's note package, received on a phone that does not have the note yet.
        val file = runBlocking {
            // The note is created only so that a package can be exported from it; the database is
            // wiped afterwards, so the phone no longer has the note.
            val id = dao.insertMarker(MarkerEntity(title = "Kartal", note = "Yuvada", latitude = 41.0, longitude = 29.0, iconType = "bird")).toInt()
            val f = BackupManager.exportNotePackage(context, id)!!.copyTo(File(context.filesDir, "Kartal.doga"))
            dao.wipeAll()
            f
        }
        // A new installId makes this phone differ from the one that exported the package, so the
        // import shows a sender.
        SettingsRepository.importSettings(mapOf("installId" to "bu-telefon"))
        // An ACTION_VIEW intent carrying the file URI, delivered the same way another app's "open
        // with" would deliver it.
        val view = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file))

        ActivityScenario.launch<MainActivity>(view).use { scenario ->
            waitFor("Paketi içe aktar")
            // The preview counts are shown in the dialog before anything is imported.
            compose.onNodeWithText("Bu dosyada 0 rota, 1 not var.").assertIsDisplayed()
            compose.onNodeWithText("Gönderen: Ayşe").assertIsDisplayed()
            compose.onNodeWithText("İçe aktar").performClick()
            waitFor("İçe aktarıldı")
            compose.onNodeWithText("Notlar: 1 eklendi, 0 güncellendi, 0 atlandı.", substring = true).assertIsDisplayed()
            compose.onNodeWithText("Tamam").performClick()

            // The same file again, while the app is open: the note is there, so the choice is asked.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(view)) }
            waitFor("1 kayıt telefonunda zaten var")
            // The option may lie below the visible part of the dialog, so it is scrolled into view
            // before the click.
            compose.onNodeWithText("Kopya oluştur").performScrollTo().performClick()
            compose.onNodeWithText("İçe aktar").performClick()
            waitFor("İçe aktarıldı")
            compose.onNodeWithText("Notlar: 1 eklendi", substring = true).assertIsDisplayed()
        }
        val notes = runBlocking { dao.getAllMarkersOnce() }
        // Both the original and the copy are credited to the package's sender.
        assertEquals(listOf("Kartal" to "Ayşe", "Kartal (kopya)" to "Ayşe"), notes.map { it.title to it.authorName })
    }

    @Test
    fun aFullBackupIsSavedFromTheTransferPageAndRestoredFromIt() {
        runBlocking { dao.insertMarker(MarkerEntity(title = "Kartal", note = "Yuvada", latitude = 41.0, longitude = 29.0, iconType = "bird")) }
        // The same file answers both pickers, so the restore reads exactly what the save wrote.
        val zip = Uri.fromFile(File(context.filesDir, "yedek.zip"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The system's file picker answers with the chosen file.
            fun pick(button: String) {
                // The click starts a picker activity for a result, which Robolectric records
                // instead of showing.
                compose.onNodeWithText(button).performScrollTo().performClick()
                scenario.onActivity {
                    val shadow = shadowOf(it)
                    // The recorded request is answered with RESULT_OK and the chosen URI, as the
                    // picker would do after the user chooses a file.
                    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(zip))
                }
            }
            compose.onNodeWithContentDescription("Menü").performClick()
            // The transfer page is reached from the menu; performScrollTo is needed in case the
            // entry lies outside the visible part of the menu.
            compose.onNodeWithText("Dışarı / içeri aktar (yerel)").performScrollTo().performClick()
            pick("Tüm verileri .zip olarak kaydet / paylaş")
            waitFor("Yedek hazır")
            compose.onNodeWithText("Tamam").performClick()
            // The database is emptied between saving and restoring, so the note found at the end
            // can only have come from the zip.
            runBlocking { dao.wipeAll() }
            pick("Dosyadan içeri aktar")
            waitFor("Tam yedeği geri yükle")
            compose.onNodeWithText("Geri yükle").performClick()
            // The message reports one note, no routes and no media files, matching the single note
            // inserted before launch.
            waitFor("Yedek geri yüklendi: 1 not, 0 rota ve 0 dosya.")
        }
        assertEquals(listOf("Kartal"), runBlocking { dao.getAllMarkersOnce() }.map { it.title })
    }
}
