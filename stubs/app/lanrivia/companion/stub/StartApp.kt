/*
 * The start command's host. Android can't run here, so Robolectric stands in for the device:
 * this starts the store backend stand-in on 127.0.0.1, points the app's two URL settings at it,
 * starts LanriViaApp and MainActivity, lets the splash pass, prints the texts on screen and
 * writes the screen to target/start-screen.png. With -Dlanrivia.pin=<PIN> that store is saved
 * before the app starts. Run it with README's start command.
 */
package app.lanrivia.companion.stub

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lanrivia.companion.MainActivity
import app.lanrivia.companion.data.StorePreferences
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val stub = StoreBackendStub()
        val url = stub.start()
        System.setProperty("lanrivia.storeUrl", url)
        System.setProperty("lanrivia.crashUrl", url)
        System.getProperty("lanrivia.pin")?.takeIf { it.isNotBlank() }?.let { pin ->
            runBlocking { StorePreferences(ApplicationProvider.getApplicationContext<Context>()).upsertStore(pin, "", null) }
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val busy = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
            rule.waitUntil(20_000) {
                val texts = screenTexts()
                rule.onAllNodes(busy).fetchSemanticsNodes().isEmpty() &&
                    ("Enter your store PIN" in texts || "Switch store" in texts || "Enter Store" in texts)
            }
            println("== Screen texts (backend stand-in at $url) ==")
            screenTexts().forEach { println(it) }
            val png = File("target/start-screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== Screen written to ${png.absolutePath} ==")
        }
        stub.stop()
    }

    private fun screenTexts(): List<String> =
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
