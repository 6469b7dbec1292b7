/*
 * Robolectric tests that take the cloud account through the app's screens against a server started
 * with StandInServer. They cover registration from the mode choice with e-mail code verification,
 * feedback and the reply to it, a wrong password followed by the reset flow, and sending a crash
 * report from the dialog. Accounts are created directly on the server through verifiedSession, and
 * codes are read back with mailedCode instead of from a real mailbox. setUp points ApiClient at
 * the server before launch, and tearDown stops it and closes the database before resetting again.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.Dispatchers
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
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.verifiedSession
import com.lormevik.dogagunlugu.sync.Account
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

/** The cloud account through the app against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    // Effects run on the main thread as in the app (the toasts after network calls need it).
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(Dispatchers.Main)
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        freshInstall(ApplicationProvider.getApplicationContext())
        // A new server for each test, so accounts, codes and feedback from earlier tests are gone.
        server = StandInServer.start()
        ApiClient.baseUrl = server.baseUrl
        SettingsRepository.setUserName("Ayşe")
    }

    @After
    fun tearDown() {
        server.stop()
        // The next test starts from a closed database, as on a new install.
        (AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) as AppDatabase?)?.close()
        freshInstall(ApplicationProvider.getApplicationContext())
    }

    /**
     * Matches the whole text of a node, unlike a substring search.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** A verified account made straight on the server; returns its session. */
    private fun verifiedAccount(email: String, password: String): JSONObject = verifiedSession(server, email, password, "Ayşe")

    private fun openFromDrawer(item: String) {
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText(item).performScrollTo().performClick()
    }

    @Test
    fun registerThroughModeChoiceVerifyThenSendFeedbackAndSeeItsReply() {
        // With the mode unset, the app starts on the mode choice, where the account option is
        // offered.
        AccountStore.setMode(AppMode.UNSET)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("☁️ Hesap").performClick()
            compose.onNodeWithText("Hesabın yok mu? Kayıt ol").performClick()
            compose.onNodeWithText("E-posta").performTextInput("ayse@example.org")
            compose.onNodeWithText("Şifre").performTextInput("dogada-yuruyus")
            // Ticks the form's only toggleable control before registering.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("Kayıt ol").performClick()
            waitFor("E-postana 6 haneli bir kod gönderdik.")
            // The code the server mailed for this address; !! fails the test if none was sent.
            val code = server.mailedCode("ayse@example.org")!!
            // A wrong code gives the server's message and leaves the user signed out.
            compose.onNodeWithText("6 haneli kod").performTextInput(if (code == "000000") "000001" else "000000")
            compose.onNodeWithText("Doğrula").performClick()
            waitFor("Kod yanlış ya da süresi dolmuş.")
            assertEquals(null, AccountStore.account.value)
            compose.onNodeWithText("6 haneli kod").performTextReplacement(code)
            compose.onNodeWithText("Doğrula").performClick()
            waitFor("Telefondaki kayıtlar")
            // Moves the local records into the new account, which turns account mode on.
            compose.onNodeWithText("Hesaba aktar").performClick()
            waitFor("Hesaplı mod · bulut senkronu açık")
            // No name is typed during registration; the assertion expects the user name stored in
            // setUp.
            assertEquals("Ayşe", AccountStore.account.value?.displayName)

            compose.onNodeWithContentDescription("Kapat").performClick()
            openFromDrawer("Hata bildir / öneri")
            waitFor("Henüz bir şey göndermedin.")
            compose.onNodeWithText("Mesaj").performTextInput("Harita açılınca boş kalıyor")
            compose.onNodeWithText("Gönder").performScrollTo().performClick()
            waitFor("Gönderdiklerim")
            waitFor("Harita açılınca boş kalıyor")
            // Read with the session the app stored, so it returns this account's feedback; the
            // first item is the one just sent.
            val item = runBlocking { ApiClient.obj("GET", "/feedback") }.getJSONArray("items").getJSONObject(0)
            assertEquals("bug", item.getString("kind"))
            // The reply is written on the server side; reopening the page reloads the list and
            // shows it.
            server.backend.replyFeedback(item.getString("id"), "Düzelttik, teşekkürler")
            compose.onNodeWithContentDescription("Kapat").performClick()
            openFromDrawer("Hata bildir / öneri")
            waitFor("Düzelttik, teşekkürler")
        }
    }

    @Test
    fun wrongPasswordShowsTheServersMessageThenForgotResetAndLogin() {
        // The account exists on the server only; the app starts in local mode and learns of it at
        // login.
        verifiedAccount("ali@example.org", "eski-sifre-1")
        AccountStore.setMode(AppMode.LOCAL)
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromDrawer("Hesap aç / giriş yap")
            compose.onNodeWithText("E-posta").performTextInput("ali@example.org")
            compose.onNodeWithText("Şifre").performTextInput("yanlis-sifre")
            compose.onNodeWithText("Giriş yap").performClick()
            waitFor("E-posta ya da şifre yanlış.")

            compose.onNodeWithText("Şifremi unuttum").performClick()
            // The e-mail typed for the login stays in the form, so no address is entered here.
            compose.onNodeWithText("Kod gönder").performClick()
            waitFor("Bu e-postaya kayıtlı hesap varsa kod gönderildi.")
            compose.onNodeWithText("6 haneli kod").performTextInput(server.mailedCode("ali@example.org")!!)
            compose.onNodeWithText("Yeni şifre").performTextReplacement("yeni-sifre-2")
            compose.onNodeWithText("Şifreyi değiştir").performClick()
            waitFor("Şifren değişti, giriş yapabilirsin.")
            // Replaces the wrong password still in the field with the new one.
            compose.onNodeWithText("Şifre").performTextReplacement("yeni-sifre-2")
            compose.onNodeWithText("Giriş yap").performClick()
            waitFor("Hesaplı mod · bulut senkronu açık")
            assertEquals(AppMode.ACCOUNT, AccountStore.mode.value)
        }
    }

    @Test
    fun aCrashReportIsSentToTheServerFromTheDialog() {
        val session = verifiedAccount("veli@example.org", "sifre-veli-1")
        val user = session.getJSONObject("user")
        // Signs in and selects account mode before launch, so the report can be sent with this
        // user's session.
        AccountStore.setLogin(Account(user.getString("id"), "Veli", null, session.getString("token")))
        AccountStore.setMode(AppMode.ACCOUNT)
        // Calls the installed default handler directly with a test exception; !! fails if none is
        // installed. The next launch must offer to send the report.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Sunucuya gönder ve kapat").performClick()
            compose.waitUntil(10_000) {
                // Each poll runs pending main-thread work, then reads the crash list under the
                // backend's lock, since the server writes it on its own threads.
                shadowOf(Looper.getMainLooper()).idle()
                synchronized(server.backend) { server.backend.crashes.isNotEmpty() }
            }
            val crash = synchronized(server.backend) { server.backend.crashes.single() }
            // The report carries the signed-in user's id and the exception's message.
            assertEquals(user.getString("id"), crash.getString("userId"))
            assertEquals("boom", crash.getString("message"))
        }
    }
}
