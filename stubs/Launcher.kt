/*
 * The start of the app, with Robolectric playing the phone (not a test: Surefire's default includes skip it).
 * It installs the keystore stand-in, starts the stand-in server with the demo messages of stubs/demo-messages.json,
 * enters the server's addresses and a key through the app's own Settings as a user would on the settings screen,
 * launches MainActivity, then clicks the texts given in -Dclicks=a,b,c one by one. After each step it prints the
 * texts on screen and saves a screenshot under target/screenshots/.
 * Run: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dclicks=待确认,立即分析新消息]
 */
package com.gartavan.secretary.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.gartavan.secretary.MainActivity
import com.gartavan.secretary.core.Core
import org.json.JSONArray
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        AndroidKeyStoreStandIn.install()
        val server = StandInServer().start()
        JSONArray(File("stubs/demo-messages.json").readText()).let { a -> (0 until a.length()).forEach { server.messages += a.getJSONObject(it) } }
        // what the user types into the settings screen
        Core.settings.apply {
            baseUrl = "${server.url}/v1"; apiKey = server.key
            visionBaseUrl = "${server.url}/v1"; visionKey = server.key
            embedBaseUrl = "${server.url}/v1"; embedModel = "bigram"
            pcEnabled = true; pcUrl = server.url; pcToken = server.token
            updateUrl = "${server.url}/update.json"; searchUrl = server.url
        }
        val clicks = System.getProperty("clicks").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        println("LAUNCHER stand-in server at ${server.url}, clicks=$clicks")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            show(scenario, 0, "start")
            clicks.forEachIndexed { i, label ->
                rule.onAllNodesWithText(label)[0].performClick()
                show(scenario, i + 1, "clicked '$label'")
            }
        }
        server.stop()
    }

    private fun show(scenario: ActivityScenario<MainActivity>, step: Int, what: String) {
        rule.waitForIdle()
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
        val shot = File("target/screenshots/launcher-$step.png").apply { parentFile?.mkdirs() }
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            Canvas(bmp).also { it.drawColor(Color.WHITE); v.draw(it) }
            shot.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("LAUNCHER step $step: $what -> screenshot ${shot.path}\n  " + texts.joinToString(" | "))
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            n.children.flatMap { texts(it) }
}
