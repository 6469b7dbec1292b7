/*
 * Drives the live-sharing page of MainActivity against a local StandInServer while signed in to a
 * verified account. setUp resets the install, points ApiClient at the server, stores the login in
 * ACCOUNT mode and grants location and notification permissions; tearDown undoes this and closes
 * Room's singleton. The helpers poll the main looper, wait on Compose text, feed GPS fixes through
 * the shadow LocationManager and pop recorded service starts, since Robolectric never runs a
 * started service by itself. The single test runs in a fixed order: sharing, watch link, stop,
 * contacts, then the check-in, with each step relying on server state left by the step before.
 */
package com.lormevik.dogagunlugu.live

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Live sharing, watch links, emergency contacts and the check-in notification's actions. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    /**
     * Empty rule: ActivityScenario launches the activity itself, so the test can pass the intent
     * carrying the page extra.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Started fresh in each setUp and stopped in tearDown.
     */
    private lateinit var server: StandInServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        freshInstall(app)
        server = StandInServer.start()
        // Must be set before any ApiClient call, including those in the helpers below, so every
        // request reaches this server.
        ApiClient.baseUrl = server.baseUrl
        val session = verifiedSession(server, "ece@example.org", "sifre-ece-1", "Ece")
        // The account id and token come from the verified session's JSON, so the later /safety
        // calls are authorised as this user.
        AccountStore.setLogin(Account(session.getJSONObject("user").getString("id"), "Ece", null, session.getString("token")))
        AccountStore.setMode(AppMode.ACCOUNT)
        SettingsRepository.setUserName("Ece")
        // Without these grants the service would get no fixes and notifications could not be
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        server.stop()
        AccountStore.clearLogin()
        (AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) as AppDatabase?)?.close()
        freshInstall(app)
    }

    /**
     * Checks ok() first, then idles the main looper so posted callbacks run, and retries every 50
     * ms for up to 15 s, failing with the label.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000L
        while (!ok()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Matches by substring, so a node only has to contain the text.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A 5 m-accuracy fix stamped now; idling afterwards lets the location listeners receive it
     * before the caller polls.
     */
    private fun fix(lat: Double, lng: Double) {
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = System.nanoTime()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startedService(): Intent {
        var intent: Intent? = null
        // nextStartedService removes the intent from Robolectric's queue, so each call returns the
        // next start and not the same one.
        until("a service start") { intent = shadowOf(app).nextStartedService; intent != null }
        return intent!!
    }

    /** The answer code of a watch link, opened without the app as a watcher would. */
    private fun watch(url: String): Pair<Int, String> = (URL(url).openConnection() as HttpURLConnection).run {
        // The body is read only on 200, because HttpURLConnection's inputStream throws for error
        // codes such as 404; other codes pair with "".
        responseCode to (if (responseCode == 200) inputStream.bufferedReader().readText() else "")
    }

    private fun safety() = runBlocking { ApiClient.obj("GET", "/safety") }

    /**
     * Posts the ask notification, picks it by title (single fails unless exactly one matches) and
     * fires the PendingIntent of the action with the given title.
     */
    private fun safetyAction(title: String) {
        SafetyActions.showAsk(app)
        val ask = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "🛟 İyi misin?" }
        ask.actions.single { it.title == title }.actionIntent.send()
    }

    @Test
    fun theNotificationLinkOpensThePageWhereSharingLinksContactsAndTheCheckInWork() {
        // The same extra a notification link carries, so the activity opens straight onto the live
        // page.
        val open = Intent(app, MainActivity::class.java).putExtra("dg_open", "live")
        ActivityScenario.launch<MainActivity>(open).use {
            waitFor("İzleme bağlantıları")
            compose.onNodeWithText("Paylaşımı başlat").performClick()
            val sharing = Robolectric.buildService(LiveShareService::class.java, startedService()).create().startCommand(0, 1)
            fix(41.1, 29.05)
            // lastSentAt becomes positive once the first position has been sent.
            until("the first ping") { LiveShareService.lastSentAt.value > 0 }

            compose.onNodeWithText("Bağlantı oluştur ve paylaş").performClick()
            var chooser: Intent? = null
            until("the share sheet") { chooser = shadowOf(app).nextStartedActivity; chooser != null }
            // The chooser wraps the real send intent in EXTRA_INTENT; the link is in its text.
            val text = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            // Takes everything after the first ": " as the URL.
            val url = text.substringAfter(": ")
            val (code, body) = watch(url)
            assertEquals(200, code)
            assertEquals(41.1, JSONObject(body).getJSONObject("position").getDouble("lat"), 1e-9)
            waitFor("İptal et")
            compose.onNodeWithText("İptal et").performClick()
            waitFor("⛔ Kapalı")
            // Once the link is revoked, the watch URL answers 404.
            assertEquals(404, watch(url).first)

            // "Durdur" in the notification ends sharing; a restarted service whose first ping the
            // server answers as inactive stops on its own.
            sharing.withIntent(Intent(app, LiveShareService::class.java).setAction(LiveShareService.ACTION_STOP)).startCommand(0, 2)
            // Checked right after the stop command, with no polling.
            assertFalse(LiveShareService.running.value)
            Robolectric.buildService(LiveShareService::class.java, Intent(app, LiveShareService::class.java)).create().startCommand(0, 1)
            fix(41.2, 29.05)
            until("the service to stop") { !LiveShareService.running.value }

            compose.onNodeWithText("+ Acil durum kişisi ekle").performScrollTo().performClick()
            compose.onNodeWithText("Ad").performTextInput("Anne")
            compose.onNodeWithText("E-posta").performTextInput("anne@example.org")
            compose.onNodeWithText("Kişiyi kaydet").performScrollTo().performClick()
            waitFor("Anne · anne@example.org")
            compose.onNodeWithText("Beni merak et'i başlat").performScrollTo().performClick()
            waitFor("Dönüş saatin")
        }

        // The activity is closed here; the check-in is driven only through the server and the
        // notification.
        val due = safety().getLong("dueAt")
        safetyAction("+1 saat")
        // "+1 saat" must move dueAt by exactly 3,600,000 ms; each poll queries the server again.
        until("the extended due time") { safety().optLong("dueAt") == due + 3_600_000L }
        safetyAction("✅ Döndüm, iyiyim")
        // Defaulting to true makes a missing "active" field count as still active.
        until("the check-in") { !safety().optBoolean("active", true) }
        until("the result notification") {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Hoş geldin 🌿" }
        }
    }
}
