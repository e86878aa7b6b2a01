/*
 * Runs MainActivity under Robolectric with native graphics, so Compose really draws. The single
 * test prints the first screen's semantics tree and saves a PNG drawn by the screenshot helper in
 * MainActivityTest.
 */
package app.ui.records

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app: `mvn test -Dtest=Launch` prints what the screen shows and saves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Waits until composition and layout are idle, so the printed tree and the image show a
        // settled screen.
        rule.waitForIdle()
        println(rule.onRoot().printToString())
        File("target/screen.png").outputStream().use {
            screenshot(rule.activity).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
