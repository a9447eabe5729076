/*
 * With no user given, the launch lands on the login screen. Once Compose settles, the semantics
 * tree is walked for its texts and the window's decor view is drawn into a bitmap.
 */
package com.cyvolin.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): launches MainActivity against stubs/server, prints the texts on the screen
 * and saves target/screen.png. Not part of the test run; run it with -Dtest=StartApp.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        TestServer.launch().use { sc ->
            rule.waitForIdle()
            println("MainActivity is running against ${TestServer.url}; on screen:")
            // The unmerged tree keeps each text on its own node instead of merging it into a
            // parent's.
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            sc.onActivity { a ->
                val v = a.window.decorView
                // createBitmap throws on a zero width or height, so the decor view must already be
                // laid out here.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                // PNG is lossless, so the quality argument of 100 has no effect; the relative path
                // resolves against the working directory.
                File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("saved target/screen.png")
        }
    }

    /**
     * Pre-order walk: a node's Text entries come first, then its editable text if any, then its
     * children in order.
     */
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) + n.children.flatMap { texts(it) }
}
