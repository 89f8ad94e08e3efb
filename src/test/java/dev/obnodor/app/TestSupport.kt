package dev.obnodor.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.obnodor.standin.ShizukuStandIn
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What every test here shares: a fresh app state, the Shizuku stand-in, device commands, the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("island_prefs", Context.MODE_PRIVATE)!!
    val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun freshState() {
        ShizukuStandIn.current?.kill()
        IslandClock.stop()
        RecorderProbe.lastTime = 0L
        synchronized(RunLog) { RunLog.lines.clear() }
        // FileProvider keeps each authority's roots in a static cache: each test has a data folder of its own.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Also ends the Shizuku stand-in: the next test's activity starts before its @Before. */
    @After
    fun endServices() {
        RecordingListenerService.instance?.onDestroy()
        ShizukuStandIn.current?.kill()
    }

    /** Commands on PATH that play the device's: each logs its call to calls.log, then runs its body. */
    fun device(vararg commands: Pair<String, String>): File {
        val bin = Files.createTempDirectory("device").toFile()
        for ((name, body) in commands) {
            File(bin, name).apply { writeText("#!/bin/sh\necho \"$name \$*\" >> '$bin/calls.log'\n$body\n"); setExecutable(true) }
        }
        return bin
    }

    fun calls(bin: File) = File(bin, "calls.log").takeIf { it.exists() }?.readText() ?: ""

    fun shizuku(bin: File? = null, granted: Boolean = false) =
        ShizukuStandIn(bin).apply { permissionGranted = granted; handTo(app); idle() }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** Runs the main looper until [done] holds, for work that ends on another thread. */
    fun waitFor(timeoutMs: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; last toast: ${toast()}" }
            idle(); Thread.sleep(20)
        }
    }

    /** Waits for an activity started with [action], passing over any other. */
    fun started(action: String): Intent {
        var found: Intent? = null
        waitFor { found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }; found != null }
        return found!!
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun recorderNotification(title: String, text: String, id: Int = 1, vararg actions: Notification.Action): StatusBarNotification {
        val n = Notification.Builder(app, "rec").setContentTitle(title).setContentText(text).setActions(*actions).build()
        return StatusBarNotification("com.miui.screenrecorder", "com.miui.screenrecorder", id, null, Process.myUid(), 0, 0,
            n, UserHandle.getUserHandleForUid(Process.myUid()), System.currentTimeMillis())
    }

    /** The title of the notification posted under [id], null when there is none. */
    fun postedTitle(id: Int): String? = nm.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
}

/** Tests through MainActivity's home screen, on a screen tall enough to hold it whole. */
@Config(qualifiers = "w411dp-h1500dp")
abstract class ScreenTest : AppTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }

    fun screenHas(text: String) =
        rule.waitUntil(5000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
}
