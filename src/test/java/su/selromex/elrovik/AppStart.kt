/*
 * Boots the whole app once under Robolectric, at a fixed phone size, with no saved token and no
 * simulated position. It waits until the repository reports boot done, prints every text on the
 * first screen and saves a PNG of the window for inspection. It asserts nothing.
 */
package su.selromex.elrovik

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import su.selromex.elrovik.di.AppDependencies
import java.io.File

/**
 * The app's start here: Robolectric plays Android (ElroVikApp, then MainActivity) against the
 * backend replacement. Prints the first screen's texts and writes target/start-screen.png.
 * Not part of the test run: `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        Stand.freshApp(at = null)
        println("backend: ${Stand.url}")
        val scenario = Stand.launch()
        // Boot completion is read from repo.booted, so the dump waits for the first screen and not
        // the splash.
        rule.waitFor(30_000) { AppDependencies.repo.booted.value }
        rule.waitForIdle()
        // An empty substring matches every node with text. The unmerged tree reports each Text on
        // its own, and editable field contents are added beside the plain text.
        val texts = rule.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) }
            .map { it.text }.filter { it.isNotBlank() }
        println("first screen:")
        texts.forEach { println("  $it") }
        val png = File("target/start-screen.png").apply { parentFile.mkdirs() }
        scenario.onActivity { a ->
            val view = a.window.decorView
            // The decor view is already laid out at the w411dp-h914dp size, so its width and
            // height set the bitmap size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The quality argument has no effect for PNG, which is lossless.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${png.absolutePath}")
    }
}
