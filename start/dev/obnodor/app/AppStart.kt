package dev.obnodor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import dev.obnodor.standin.ShizukuStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (see README): MainActivity under Robolectric, with the Shizuku stand-in handed over as
 * the Shizuku app does and the update URL pointed at a server on 127.0.0.1. It prints the text that the
 * home screen shows and writes a picture of it to target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp-xhdpi")
class AppStart {
    private val server = LocalUpdateServer(1, "1.0", listOf("当前版本"))

    init {
        val app = ApplicationProvider.getApplicationContext<Context>()
        app.getSharedPreferences("island_prefs", Context.MODE_PRIVATE).edit().putString("update_url", server.url).apply()
        ShizukuStandIn().handTo(app)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.mainClock.advanceTimeBy(2000)
        Thread.sleep(500)
        rule.waitForIdle()
        println("===== home screen =====")
        println(screenText(rule))
        val decor = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/home.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("===== picture: ${png.absolutePath} =====")
        server.stop()
    }

    companion object {
        /** Every text on every window (the screen, a dialog), a switch shown as [开] or [关]. */
        fun screenText(rule: AndroidComposeTestRule<*, *>): String =
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().joinToString("\n") { texts(it).joinToString("\n") }

        private fun texts(n: SemanticsNode): List<String> {
            val own = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
            val toggle = when (n.config.getOrNull(SemanticsProperties.ToggleableState)) {
                ToggleableState.On -> listOf("[开]"); ToggleableState.Off -> listOf("[关]"); else -> emptyList()
            }
            return own + toggle + n.children.flatMap(::texts)
        }
    }
}
