/*
 * Robolectric test of the account session against a server started with StandInServer: log in,
 * keep the local data without sending it, log out while wiping the phone, log in again and delete
 * the account. setUp points ApiClient at the server and creates a verified account there, and the
 * local logIn helper repeats the login form and the post-login choice. The prompt after each login
 * states the counts of local records, so it shows whether the wipe on logout removed the seeded
 * note. tearDown stops the server and closes the open database before the next reset.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.data.AppDatabase
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.verifiedSession
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.AppMode
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** Post-login choice, log out wiping local data, delete the account. */
@RunWith(RobolectricTestRunner::class)
class AccountSessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        freshInstall(ApplicationProvider.getApplicationContext())
        // ApiClient.baseUrl must point at the server before any request, including the account
        // created on the next lines.
        server = StandInServer.start()
        ApiClient.baseUrl = server.baseUrl
        SettingsRepository.setUserName("Ayşe")
        AccountStore.setMode(AppMode.LOCAL)
        verifiedSession(server, "can@example.org", "sifre-can-1", "Can")
    }

    @After
    fun tearDown() {
        server.stop()
        (AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) as AppDatabase?)?.close()
        freshInstall(ApplicationProvider.getApplicationContext())
    }

    /**
     * Matches by substring, so a longer line that contains the text also counts.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun logInKeepLocalThenLogOutWipingThenLogInAndDeleteTheAccount() {
        val dao = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).mapDao()
        // One local note, so the first login prompt reports "1 not".
        runBlocking { dao.insertMarker(MarkerEntity(title = "Çeşme", note = "", latitude = 41.0, longitude = 28.0, iconType = "💧")) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The counts line names the local records at login time and changes after the wipe.
            fun logIn(counts: String) {
                compose.onNodeWithText("E-posta").performTextInput("can@example.org")
                compose.onNodeWithText("Şifre").performTextInput("sifre-can-1")
                compose.onNodeWithText("Giriş yap").performClick()
                waitFor("Ne yapalım?")
                waitFor(counts)
                // Keeps the local data unsent, so the note is still on the phone until the logout
                // below.
                compose.onNodeWithText("Tut ama gönderme").performClick()
                waitFor("Hesaplı mod · bulut senkronu açık")
            }
            compose.onNodeWithContentDescription("Menü").performClick()
            compose.onNodeWithText("Hesap aç / giriş yap").performScrollTo().performClick()
            logIn("Telefonunda 0 rota, 1 not, 0 kategori, 0 alan, 0 ek dosya var. Ne yapalım?")
            // Logout with wiping must clear the account, go back to local mode and leave the
            // markers table empty.
            compose.onNodeWithText("Çıkış + telefondan sil").performScrollTo().performClick()
            waitFor("Çıkış yapıldı ve telefondaki veriler silindi.")
            assertEquals(null, AccountStore.account.value)
            assertEquals(AppMode.LOCAL, AccountStore.mode.value)
            assertEquals(emptyList<MarkerEntity>(), runBlocking { dao.getAllMarkersOnce() })

            // After the wipe the same prompt must report 0 notes.
            logIn("Telefonunda 0 rota, 0 not, 0 kategori, 0 alan, 0 ek dosya var. Ne yapalım?")
            compose.onNodeWithText("Hesabı sil").performScrollTo().performClick()
            // A wrong password must bring the server's error and leave the account in place, so
            // the second attempt with the right one can still delete it.
            compose.onNodeWithText("Şifren").performTextInput("yanlis")
            compose.onNodeWithText("Kalıcı olarak sil").performClick()
            waitFor("Şifre yanlış.")
            // Replaces rather than appends, since the field still holds the wrong password.
            compose.onNodeWithText("Şifren").performTextReplacement("sifre-can-1")
            compose.onNodeWithText("Kalıcı olarak sil").performClick()
            waitFor("Hesabın silindi.")
            assertEquals(null, AccountStore.account.value)
        }
    }
}
