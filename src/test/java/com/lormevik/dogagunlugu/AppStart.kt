package com.lormevik.dogagunlugu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lormevik.dogagunlugu.sync.ApiClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import standin.StandInServer

/**
 * Starts the app as a user opens it, with Robolectric as the phone: launches MainActivity, prints
 * the texts on screen and writes target/screen-N.png after each step. Optional input:
 * -Dname=NAME types a name into the name form and continues; -Dmode=local picks local use.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var shot = 0

    @Test
    fun start() {
        // The stand-in server answers the backend and the public weather/POI hosts on this machine.
        StandInServer.start().let { ApiClient.baseUrl = it.baseUrl }.also { StandInServer.routePublicHosts() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            show(scenario)
            System.getProperty("name")?.takeIf { it.isNotBlank() }?.let { name ->
                compose.onAllNodes(hasSetTextAction())[0].performTextInput(name)
                compose.onAllNodesWithText("Devam")[0].performClick()
                show(scenario)
            }
            if (System.getProperty("mode") == "local") {
                compose.onAllNodes(hasText("Yerel", substring = true))[0].performClick()
                show(scenario)
            }
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>) {
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        println("---- screen ${++shot} ----")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val out = File("target/screen-$shot.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(screenshot: ${out.path})")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        // A closed drawer is composed off screen, left of the window.
        if (node.boundsInWindow.right <= 0f) return
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("($it)") }
        node.children.forEach { printTexts(it) }
    }
}
