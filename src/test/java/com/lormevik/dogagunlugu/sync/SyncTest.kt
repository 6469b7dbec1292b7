/*
 * Plays two installs of the app on one account, one after another in the same process, against a
 * local StandInServer. newInstall closes and deletes the database, clears the preference files,
 * resets SyncManager's observerAdded flag by reflection and signs in again before calling
 * SyncManager.init, so each call looks like a new phone. Local Room edits queue in an outbox,
 * which SyncEngine.pendingCount reads from the raw SQLite database. A sync started from the
 * account page, or SyncEngine.sync directly, pushes the outbox and pulls what other installs sent.
 * The second test checks that a server reply is notified only once across two syncs and that a
 * failed sync keeps the queue.
 */
package com.lormevik.dogagunlugu.sync

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.data.AppDatabase
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.verifiedSession
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Two installs on one account: outbox, push, pull, deletes, media-free records, notifications. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Empty rule, so each ActivityScenario can start its own activity between installs.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer
    /**
     * Kept so every newInstall signs in to the same account.
     */
    private lateinit var account: Account
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Resolved on each access, so after newInstall it reaches the new database and not the closed
     * one.
     */
    private val dao get() = AppDatabase.getDatabase(app).mapDao()
    /**
     * The raw writable SQLite database of the same Room instance, which pendingCount reads.
     */
    private val sdb get() = AppDatabase.getDatabase(app).openHelper.writableDatabase

    @Before
    fun setUp() {
        freshInstall(app)
        server = StandInServer.start()
        ApiClient.baseUrl = server.baseUrl
        val session = verifiedSession(server, "can@example.org", "sifre-can-1", "Can")
        // Built from the verified session's user id and token.
        account = Account(session.getJSONObject("user").getString("id"), "Can", null, session.getString("token"))
        newInstall()
    }

    @After
    fun tearDown() {
        // Wrapped because the second test stops the server itself, so a failure from this stop
        // does not fail tearDown.
        runCatching { server.stop() }
        newInstall()
        AccountStore.clearLogin()
        freshInstall(app)
    }

    /** An empty install on this phone, signed in to the account, started as DogaGunluguApp starts it. */
    private fun newInstall() {
        (AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) as AppDatabase?)?.close()
        // Deleted only after the close above, so the file is no longer held open.
        app.deleteDatabase("doga_gunlugu_db")
        for (p in listOf(SettingsRepository.PREFS_NAME, "DogaGunluguAccount", "dg_profile_sync")) {
            // commit writes synchronously, so the cleared values are already gone when the code
            // below reads them.
            app.getSharedPreferences(p, 0).edit().clear().commit()
        }
        freshInstall(app)
        // Resetting the private flag lets the init below run as it would on a new process start.
        SyncManager::class.java.getDeclaredField("observerAdded").apply { isAccessible = true }.set(SyncManager, false)
        SettingsRepository.setUserName("Can")
        AccountStore.setLogin(account)
        AccountStore.setMode(AppMode.ACCOUNT)
        // Called last, after the login and ACCOUNT mode are stored, as the app does at start.
        SyncManager.init(app)
    }

    /**
     * Exact text match, so a longer status message does not count as done.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun syncNowFromTheAccountPage() {
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText("Hesap ve senkron").performScrollTo().performClick()
        compose.onNodeWithText("Şimdi senkronize et").performScrollTo().performClick()
        // Waiting for the success message means the push and pull have both finished.
        waitFor("Senkron tamam.")
    }

    @Test
    fun aNoteAndRouteMadeOnOneInstallReachTheOtherAndADeleteFollows() {
        ActivityScenario.launch(MainActivity::class.java).use {
            runBlocking {
                // Inserted through the DAO, so the route, its points and the marker each pass
                // through the outbox.
                val routeId = dao.insertRoute(RouteEntity(name = "Sabah yürüyüşü", startTime = 1_000L, endTime = 5_000L)).toInt()
                dao.insertPoints(listOf(RoutePointEntity(routeId = routeId, latitude = 41.0, longitude = 28.0, altitude = 50.0, timestamp = 1_000L),
                    RoutePointEntity(routeId = routeId, latitude = 41.01, longitude = 28.0, altitude = 80.0, timestamp = 5_000L)))
                dao.insertMarker(MarkerEntity(title = "Çeşme", note = "Soğuk su", latitude = 41.01, longitude = 28.0, iconType = "💧", routeId = routeId))
            }
            // Both edits wait in the outbox, and the edit asked for a sync soon besides the periodic one.
            assertEquals(2, SyncEngine.pendingCount(sdb))
            // Polls for up to 5 s until JobScheduler holds both job ids.
            compose.waitUntil(5_000) { app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { it.id }.containsAll(listOf(4101, 4102)) }
            syncNowFromTheAccountPage()
            // A completed sync leaves nothing pending and records a positive lastSyncAt.
            assertEquals(0, AccountStore.status.value.pending)
            assertTrue(AccountStore.status.value.lastSyncAt > 0)
        }

        // A new empty install: everything checked below has to come from the pull.
        newInstall()
        ActivityScenario.launch(MainActivity::class.java).use {
            syncNowFromTheAccountPage()
            // single() fails if the pull brought no marker or more than one.
            val note = runBlocking { dao.getAllMarkersOnce() }.single()
            // The pulled marker's routeId must point to the pulled route's local id for this
            // lookup to succeed.
            val route = runBlocking { dao.getRoute(note.routeId!!) }!!
            assertEquals("Çeşme" to "Sabah yürüyüşü", note.title to route.name)
            // Altitudes come back in insertion order, 50 then 80.
            assertEquals(listOf(50.0, 80.0), runBlocking { dao.getPointsForRoute(route.id) }.map { it.altitude })
            // What pull applied is not queued to be sent back.
            assertEquals(0, SyncEngine.pendingCount(sdb))

            runBlocking { dao.deleteNote(note.id) }
            compose.onNodeWithText("Şimdi senkronize et").performScrollTo().performClick()
            // Waits until the delete has been pushed and the sync run has ended, so the server
            // holds the delete before the next install.
            compose.waitUntil(15_000) { SyncEngine.pendingCount(sdb) == 0 && !AccountStore.status.value.running }
        }
        newInstall()
        // A sync called directly, with no UI; it returns true on success.
        assertTrue(runBlocking { SyncEngine.sync(app, "job") })
        assertEquals(listOf("Sabah yürüyüşü"), runBlocking { dao.getAllRoutesOnce() }.map { it.name })
        // The deleted note must not come back, while the route does.
        assertTrue(runBlocking { dao.getAllMarkersOnce() }.isEmpty())
    }

    @Test
    fun serverNotificationsArePostedOnceAndAFailedPushKeepsTheQueue() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Creates a feedback item as this account, reads its id back and has the server answer it,
        // giving the next sync a notification to fetch.
        runBlocking { ApiClient.call("POST", "/feedback", mapOf("kind" to "idea", "message" to "Gece modu", "fromScreen" to "", "steps" to "")) }
        val item = runBlocking { ApiClient.obj("GET", "/feedback") }.getJSONArray("items").getJSONObject(0)
        server.backend.replyFeedback(item.getString("id"), "Ekledik")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Two successful syncs in a row; the assert below must still see a single notification.
        repeat(2) { assertTrue(runBlocking { SyncEngine.sync(app, "job") }) }
        assertEquals(listOf("Geri bildirimine cevap geldi"),
            notifications.allNotifications.map { it.extras.getCharSequence("android.title").toString() })

        // With the server down, the next sync cannot push.
        server.stop()
        runBlocking { dao.insertMarker(MarkerEntity(title = "Kaya", note = "", latitude = 40.0, longitude = 29.0, iconType = "🪨")) }
        assertFalse(runBlocking { SyncEngine.sync(app, "job") })
        assertNotNull(AccountStore.status.value.error)
        // The marker insert stays queued as one pending entry after the failure.
        assertEquals(1, AccountStore.status.value.pending)
        // The failed run still clears the running flag and records an error.
        assertFalse(AccountStore.status.value.running)
    }
}
