/*
 * Robolectric tests of the community pages, with several accounts on one phone against a server
 * started with StandInServer. asUser stores an account's login and launches MainActivity on a
 * drawer page, and the scenario closes when the block ends, so each launch sees only that account.
 * Between launches, the app's screens and ApiClient calls change shared server state: friend
 * requests, posts, comments and events. Assertions then read it back through the UI or the API.
 * commentCount switches the stored login for one call and restores it, so it must run while
 * someone is signed in.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.app.Application
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.data.AppDatabase
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.verifiedSession
import com.lormevik.dogagunlugu.sync.Account
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.ApiException
import com.lormevik.dogagunlugu.sync.AppMode
import com.lormevik.dogagunlugu.sync.SyncEngine
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** Two (and a third, stranger) accounts on one phone, switched between launches, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        freshInstall(app)
        server = StandInServer.start()
        ApiClient.baseUrl = server.baseUrl
        SettingsRepository.setUserName("Ayşe")
        // All tests run in account mode; the account itself is chosen for each launch by asUser.
        AccountStore.setMode(AppMode.ACCOUNT)
    }

    @After
    fun tearDown() {
        server.stop()
        // Clears the stored login so the reset that follows starts with no account.
        AccountStore.clearLogin()
        (AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) as AppDatabase?)?.close()
        freshInstall(app)
    }

    /** A verified account made on the server as the e-mail code would make it. */
    private fun account(name: String): Account {
        // The e-mail and password are made from the name, so each name gives a separate account.
        val s = verifiedSession(server, name.lowercase() + "@example.org", "sifre-$name-1", name)
        return Account(s.getJSONObject("user").getString("id"), name, null, s.getString("token"))
    }

    /** Waits for [text] on screen outside the text fields (typed text does not count). */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        // Text typed into a field would otherwise satisfy the wait before the page shows it.
        compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /** Launches the app signed in as [who] and opens a drawer page. */
    private fun asUser(who: Account, page: String, block: () -> Unit) {
        AccountStore.setLogin(who)
        // use closes the activity when the block ends, so the next asUser starts a fresh launch
        // with its own login.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Menü").performClick()
            compose.onNodeWithText(page).performScrollTo().performClick()
            block()
        }
    }

    @Test
    fun friendsShareANoteCommentAndTheRequestNotificationOpensThePeopleTab() {
        // The third account never befriends the others; it checks what a stranger sees.
        val ayse = account("Ayşe"); val bora = account("Bora"); val cem = account("Cem")
        // A note not yet synced: the server does not know it until a sync pushes it.
        runBlocking {
            // Written only to the local database, so the server does not have it when the share is
            // first tried.
            AppDatabase.getDatabase(app).mapDao().insertMarker(MarkerEntity(title = "Çeşme", note = "Soğuk su",
                latitude = 40.8, longitude = 41.1, iconType = "💧"))
        }
        asUser(ayse, "Topluluk ve akış") {
            compose.onNodeWithText("Kişiler").performClick()
            // A partial name is enough for the search to find the second account.
            compose.onNodeWithText("Kişi ara (ad ya da e-posta)").performTextInput("Bor")
            waitFor("Bora")
            compose.onNodeWithText("Gönder").performClick()
            waitFor("İstek gönderildi")
        }
        asUser(bora, "Topluluk ve akış") {
            compose.onNodeWithText("Bildirimler").performClick()
            waitFor("Arkadaşlık isteği")
            // Tapping the notification must land on the people tab, where the accept button is.
            compose.onNodeWithText("Arkadaşlık isteği").performClick()
            // The request's notification opened the people tab, where it is accepted.
            waitFor("Kabul Et")
            compose.onNodeWithText("Kabul Et").performClick()
            waitFor("✓ Arkadaşsınız")
        }
        asUser(ayse, "Topluluk ve akış") {
            compose.onNodeWithText("Paylaş").performClick()
            compose.onNodeWithText("📍 Not").performClick()
            compose.onNodeWithText("Çeşme").performClick()
            compose.onNodeWithText("Açıklama").performTextInput("Yolda su var")
            compose.onNodeWithText("Paylaş").performScrollTo().performClick()
            // The server answers not_found; the sheet says so and starts a sync, then a retry posts.
            waitFor("Bu kayıt henüz sunucuya ulaşmamış. Senkron başlatıldı; biraz sonra tekrar dene.")
            val sdb = AppDatabase.getDatabase(app).openHelper.writableDatabase
            // Waits up to 15 s until the sync queue is empty, meaning the note has reached the
            // server and the retry can succeed.
            compose.waitUntil(15_000) { SyncEngine.pendingCount(sdb) == 0 }
            compose.onNodeWithText("Paylaş").performScrollTo().performClick()
            waitFor("📍 Çeşme")
        }
        asUser(bora, "Topluluk ve akış") {
            waitFor("Yolda su var")
            compose.onNodeWithText("📍 Çeşme").assertExists()
            compose.onNodeWithText("💬 0 yorum").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Teşekkürler")
            compose.onNodeWithContentDescription("Gönder").performClick()
            waitFor("Teşekkürler")
            // Counted through the first account's feed: the post is its first item.
            assertEquals(1, commentCount(ayse))
            // A long press on one's own comment offers deleting it.
            compose.onNodeWithText("Teşekkürler").performTouchInput { longClick() }
            compose.onNodeWithText("Sil").performClick()
            gone("Teşekkürler")
            assertEquals(0, commentCount(ayse))
            // Back in the feed, the note's post goes to its place on the map (the page closes).
            compose.onNodeWithContentDescription("Geri").performClick()
            waitFor("🗺️ Haritada göster")
            compose.onNodeWithText("🗺️ Haritada göster").performClick()
            // The page's tabs disappear once the map is shown.
            gone("Kişiler")
        }
        // Friends-only: the stranger sees it neither among friends' posts nor in Explore.
        asUser(cem, "Topluluk ve akış") {
            waitFor("Arkadaşlarının gönderisi yok. Kişiler sekmesinden arkadaş ekle.")
            compose.onNodeWithText("Keşfet").performClick()
            waitFor("Herkese açık gönderi yok.")
        }
    }

    /**
     * as_ replaces the stored login for the call; keep!! fails when no one was signed in before,
     * and keep is restored after the read.
     */
    private fun commentCount(as_: Account): Int = runBlocking {
        val keep = AccountStore.account.value
        AccountStore.setLogin(as_)
        // Reads the first item of the feed as seen by as_.
        ApiClient.obj("GET", "/feed").getJSONArray("items").getJSONObject(0).getInt("commentCount")
            .also { AccountStore.setLogin(keep!!) }
    }

    @Test
    fun theFeedLoadsItsNextPageFromTheListsEnd() {
        val ayse = account("Ayşe")
        AccountStore.setLogin(ayse)
        runBlocking {
            // Posts 0 to 20 with visibility 0; the newest, "Gönderi 20", is at the top of the
            // feed.
            repeat(21) { ApiClient.post("/posts", JSONObject().put("kind", "text").put("caption", "Gönderi $it").put("visibility", 0)) }
        }
        asUser(ayse, "Topluluk ve akış") {
            waitFor("Gönderi 20")
            // The feed is the page's only lazy list.
            val list = compose.onNode(hasScrollToNodeAction())
            list.performScrollToNode(hasText("Daha fazla"))
            // The first page holds 20 posts; the oldest comes with the next one.
            assertTrue(compose.onAllNodes(hasText("Gönderi 0")).fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText("Daha fazla").performClick()
            // The button leaves once the second page is loaded and nothing more remains.
            gone("Daha fazla")
            list.performScrollToNode(hasText("Gönderi 0"))
        }
    }

    @Test
    fun anEventIsCreatedInvitedListedAndDeletedOnlyByItsOwner() {
        val ayse = account("Ayşe"); val bora = account("Bora")
        AccountStore.setLogin(ayse)
        runBlocking {
            // The friendship is made through the API, the first account sending the request and
            // the second accepting it, so the invite list is not empty.
            ApiClient.obj("POST", "/friends/request", JSONObject().put("userId", bora.userId))
            AccountStore.setLogin(bora)
            ApiClient.obj("POST", "/friends/accept", JSONObject().put("userId", ayse.userId))
        }
        asUser(ayse, "Etkinlikler (plan)") {
            compose.onNodeWithText("Yeni etkinlik").performClick()
            compose.onNodeWithText("Etkinlik adı").performTextInput("Kaçkar yürüyüşü")
            // Two lines give two checklist items, shown later as "0/2 hazır".
            compose.onNodeWithText("Hazırlık listesi (her satır bir madde)").performTextInput("Su\nKafa lambası")
            compose.onNodeWithText("Kaydet").performScrollTo().performClick()
            waitFor("Arkadaş davet et")
            compose.onNodeWithText("Arkadaş davet et").performScrollTo().performClick()
            waitFor("Davet gönder")
            // The only friend has the only toggle; ticking it selects the second account for the
            // invitation.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("Davet gönder").performClick()
            // The invite sheet closes once the invitation is sent, and the invitee then shows in
            // the event.
            gone("Davet gönder")
            waitFor("Bora")
            compose.onNodeWithContentDescription("Geri").performClick()
            waitFor("☑ 0/2 hazır")
        }
        asUser(bora, "Etkinlikler (plan)") {
            waitFor("Davetli · Ayşe")
            compose.onNodeWithText("Kaçkar yürüyüşü").performClick()
            waitFor("Hazırlık listesi")
            // Only the owner is offered the delete, and the server refuses anyone else.
            assertTrue(compose.onAllNodes(hasText("Etkinliği sil")).fetchSemanticsNodes().isEmpty())
            // The event id is taken from the invitee's own event list, and the delete is sent with
            // the invitee's session.
            val id = runBlocking { ApiClient.obj("GET", "/events") }.getJSONArray("items").getJSONObject(0).getString("id")
            val refused = runCatching { runBlocking { ApiClient.delete("/events/$id") } }.exceptionOrNull()
            // The server must refuse with the code "forbidden", which ApiClient raises as an
            // ApiException.
            assertEquals("forbidden", (refused as ApiException).code)
        }
        asUser(ayse, "Etkinlikler (plan)") {
            waitFor("Kaçkar yürüyüşü")
            compose.onNodeWithText("Kaçkar yürüyüşü").performClick()
            compose.onNodeWithText("Etkinliği sil").performScrollTo().performClick()
            // The delete asks for confirmation; once it is given, the list shows its empty text.
            compose.onNodeWithText("Sil").performClick()
            waitFor("Henüz etkinlik yok. Bir rota seçip arkadaşlarınla plan yap.")
        }
    }
}
