/*
 * Boots MainActivity under Robolectric on a 360x640 dp xhdpi screen and can optionally sign in
 * from a system property. It then prints every text, field value and content description found in
 * the semantics tree and writes a PNG of the window. It asserts nothing.
 */
package org.jalnorix.amilia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Launcher, not a test (its name keeps it out of `mvn test`; run.sh runs it with -Dtest=RunApp):
 * starts AmiliaApp + MainActivity against the stand-in, optionally logs in with
 * -Damilia.login=email:password, prints the texts on screen and saves target/amilia-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    /**
     * The rule launches MainActivity before run starts.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        compose.waitForIdle()
        // split with limit 2 keeps any further colons inside the password; a value with no colon
        // yields one element, and the destructuring of password then throws.
        System.getProperty("amilia.login")?.split(":", limit = 2)?.let { (email, password) ->
            compose.onNodeWithText("Имейл").performTextInput(email)
            compose.onNodeWithText("Парола").performTextInput(password)
            val button = hasText("Вход") and hasClickAction()
            compose.onNode(button).performClick()
            // Login counts as done once no clickable Вход node remains; waitUntil throws if that
            // takes over 15 seconds.
            compose.waitUntil(15_000) { compose.onAllNodes(button).fetchSemanticsNodes().isEmpty() }
            compose.waitForIdle()
        }
        // The unmerged tree keeps each text on its own node instead of merged into its parent, and
        // every root is walked so popups in separate windows are printed too.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            fun walk(n: SemanticsNode) {
                // The TEXT, FIELD and DESC prefixes keep static text, editable contents and
                // content descriptions apart in the output.
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("TEXT: ${it.text}") }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("FIELD: ${it.text}") }
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("DESC: $it") }
                n.children.forEach(::walk)
            }
            walk(root)
        }
        // captureToImage() times out under Robolectric: draw the window's decor view instead
        val out = File("target/amilia-screen.png").absoluteFile
        val decor = compose.activity.window.decorView
        // The bitmap takes the decor view's laid-out size; 360x640 dp at xhdpi's 2x density gives
        // 720x1280 pixels.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        // PNG is lossless, so the quality argument of 100 has no effect.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${bmp.width}x${bmp.height}: $out")
    }
}
