/*
 * Robolectric tests of the settings page opened from the drawer. After each change they read the
 * result at its consumer: the window's status bar appearance, the recording mode in
 * SettingsRepository, notifications from ProximityAlerts.check, and the POI and weather tables. A
 * second test feeds a picked photo through the activity result of the picker and waits for the
 * avatar version to rise before reading the copied file. The about line is then checked for the
 * version, the data format and the local mode. Data is seeded through the DAO before launch, and
 * every tap scrolls its target into view first.
 */
package com.lormevik.dogagunlugu.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.PoiEntity
import com.lormevik.dogagunlugu.data.RecordingMode
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.data.WeatherHourEntity
import com.lormevik.dogagunlugu.freshInstall
import com.lormevik.dogagunlugu.services.ProximityAlerts
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

/** "Ayarlar" from the drawer: each change reaches what reads it; the profile photo; the caches. */
@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Each test starts from the reset state in local mode, so the settings page shows no
        // account options.
        freshInstall(app)
        SettingsRepository.setUserName("Ayşe")
        AccountStore.setMode(AppMode.LOCAL)
    }

    private fun openSettings() {
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText("Ayarlar").performScrollTo().performClick()
    }

    /**
     * Settings rows may be below the fold, so each tap scrolls to its target before clicking.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun changesTakeEffectAndCachesEmpty() {
        val dao = (app as DogaGunluguApp).database.mapDao()
        val now = System.currentTimeMillis()
        runBlocking {
            // Seeds one POI, one weather hour and one note with its proximity alert on; the two
            // clear buttons and the alert check below act on these rows.
            dao.upsertPois(listOf(PoiEntity("node/1", "water", "Çeşme", 41.0, 29.0, now)))
            dao.upsertWeatherHours(listOf(WeatherHourEntity("41.00_29.00", now, 41.0, 29.0, 12.0, 11.0, 60,
                0.0, 10, 1, 20, 1013.0, 8.0, 180, 15.0, true, now)))
            dao.insertMarker(MarkerEntity(title = "Pınar", note = "", latitude = 41.0, longitude = 29.0,
                iconType = "water", proximityAlert = true))
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openSettings()
            tap("Koyu")
            // Lets the theme change recompose and reach the window before the status bar is read.
            compose.waitForIdle()
            scenario.onActivity { a ->
                val bars = WindowCompat.getInsetsController(a.window, a.window.decorView)
                // In the dark theme the status bar icons must not be set to the light-bar
                // appearance.
                assertFalse(bars.isAppearanceLightStatusBars)
            }
            tap("Pil tasarrufu")
            assertEquals(RecordingMode.SAVER, SettingsRepository.recordingMode.value)

            // The proximity alert that TrackingService runs stays quiet once it is switched off.
            val nm = app.getSystemService(NotificationManager::class.java)
            // Without the notification permission the shadow manager could show nothing, and the
            // check with the alerts on would not prove anything.
            shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // The first tap turns the alerts off, so a position about 33 m north of the note gives
            // no notification.
            tap("Notlara yaklaşınca haber ver")
            runBlocking { ProximityAlerts.check(app, dao, 41.0003, 29.0) }
            assertTrue(shadowOf(nm).allNotifications.isEmpty())
            // The second tap turns them back on, and the same position gives exactly one
            // notification.
            tap("Notlara yaklaşınca haber ver")
            runBlocking { ProximityAlerts.check(app, dao, 41.0003, 29.0) }
            assertEquals(1, shadowOf(nm).allNotifications.size)
            // Walking away re-arms the note's alert.
            runBlocking { ProximityAlerts.check(app, dao, 41.1, 29.0) }

            tap("Su kaynaklarını temizle")
            tap("Hava verisini temizle")
            // Lets the clear actions run before the tables are counted.
            compose.waitForIdle()
            runBlocking {
                assertEquals(0, dao.getAllPois().first().size)
                assertEquals(0, dao.countAllWeather())
            }
        }
    }

    @Test
    fun aPickedPhotoBecomesTheProfilePictureAndAboutShowsTheVersion() {
        val uri = Uri.parse("content://test/photo.jpg")
        // 64 known bytes (0 to 63), so the copied file can be compared byte for byte.
        val bytes = ByteArray(64) { it.toByte() }
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openSettings()
            // Read before picking, so the wait below can tell when the copy has finished.
            val version = SettingsRepository.avatarVersion.value
            tap("Fotoğraf seç")
            scenario.onActivity { a ->
                val picker = shadowOf(a).nextStartedActivityForResult
                shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            // The file appears when the copy opens it; the version is bumped once it is written.
            compose.waitUntil(5_000) { SettingsRepository.avatarVersion.value > version }
            assertTrue(SettingsRepository.avatarFile(app).readBytes().contentEquals(bytes))
            compose.onNodeWithContentDescription("Kapat").performClick()
            compose.onNodeWithContentDescription("Menü").performClick()
            // The drawer's profile image shows once the avatar exists.
            compose.onNodeWithContentDescription("Profil").assertExists()
            // About shows the installed version and the mode.
            compose.onNodeWithText("Hakkında ve kullanım").performScrollTo().performClick()
            compose.onNodeWithText("Sürüm 2.2-beta  •  veri biçimi v5  •  yerel mod").assertExists()
        }
    }
}
