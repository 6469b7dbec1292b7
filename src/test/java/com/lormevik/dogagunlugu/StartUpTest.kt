package com.lormevik.dogagunlugu

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: first-run onboarding to the map, and a crash reported on the next start. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = freshInstall(ApplicationProvider.getApplicationContext())

    @Test
    fun firstRunAsksNameThenModeThenOpensTheMapWithItsDrawer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Devam").assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextInput("  Ayşe ")
            compose.onNodeWithText("Devam").performClick()
            assertEquals("Ayşe", SettingsRepository.userName.value)
            compose.onNodeWithText("Nasıl kullanmak istersin?").assertIsDisplayed()
            compose.onNodeWithText("Yerel", substring = true).performClick()
            assertEquals(AppMode.LOCAL, AccountStore.mode.value)
            compose.onNodeWithContentDescription("Menü").performClick()
            compose.onNodeWithText("Saha notları").assertIsDisplayed()
        }
    }

    @Test
    fun aCrashIsCapturedAndShownOnTheNextStart() {
        SettingsRepository.setUserName("Ayşe")
        AccountStore.setMode(AppMode.LOCAL)
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Uygulamada bir hata oluştu").assertIsDisplayed()
            compose.onNodeWithText("IllegalStateException").assertExists()
        }
        assertEquals(null, SettingsRepository.consumeCrash())
    }
}
