/*
 * Launches MainActivity the way the home screen does and points its view model at the stub server.
 * It then prints every text on the first screen and, under native graphics, saves a picture of
 * that screen. It runs as one test under the Robolectric runner, which supplies the Android
 * environment.
 */
package com.syveza.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start command (start.sh), not a test: starts the backend stand-in, launches MainActivity as the
 *  launcher does, points it at the stand-in and shows its screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.syveza.app", MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[AppVm::class.java].api.baseUrl = Stub.url }
            println("backend stand-in: ${Stub.url}")
            rule.waitForIdle()
            // The unmerged tree is read so that text inside merged nodes is listed separately;
            // nodes without Text give an empty list.
            rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
                .forEach { println(it) }
            // Only native graphics mode draws real pixels, so in any other mode the run stops
            // after the text dump.
            if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
            scenario.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("picture: target/start.png")
            }
        }
    }
}
