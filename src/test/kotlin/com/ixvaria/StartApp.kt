package com.ixvaria

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * The README's start command: Robolectric launches MainActivity with the stub services running and
 * a location fix, then the screen is saved to target/start/home.png and its texts are printed.
 * Not part of the test run (surefire excludes it).
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun start() {
        val screen = System.getProperty("start.screen", "Home")
        if (screen == "Home") {
            // Today's times from the AlAdhan stub, then the hadith from the hadith files stub.
            compose.waitForText("Fajr")
            compose.waitForText("Narrated", substring = true)
        } else {
            compose.onAllNodesWithText(screen)[0].performClick()
            compose.waitForIdle()
        }
        val file = File("target/start/${screen.lowercase()}.png").apply { parentFile.mkdirs() }
        val root = compose.activity.window.decorView
        val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { root.draw(Canvas(image)) }
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        println("Texts on screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
