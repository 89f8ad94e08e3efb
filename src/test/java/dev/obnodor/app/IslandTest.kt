/*
 * Hands RecordingListenerService recorder-like notifications, or Shizuku answers from device
 * scripts, and reads back what the app posted under the four ids below through the shadow
 * NotificationManager. The live_mode, media_mode and block_finish_notif prefs pick the behaviour
 * per test. Delayed work runs only when idle advances the main looper, and work that ends on
 * another thread is awaited with waitFor.
 */
package dev.obnodor.app

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService.RankingMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The recording island, driven as Android drives it: the listener is handed the recorder's notifications. */
class IslandTest : AppTest() {
    /**
     * Ids the app posts the live, completed, plain and media islands under, read back with
     * nm.getNotification or postedTitle.
     */
    private val live = 21061
    private val finished = 21062
    private val plain = 21063
    private val media = 21064

    private fun listener() = Robolectric.buildService(RecordingListenerService::class.java).create().get()

    @Test
    fun liveModeRaisesTheIslandThenShowsTheCompletedState() {
        val svc = listener()
        svc.onNotificationPosted(recorderNotification("正在录屏", "00:01"))
        assertEquals("屏幕录制中", postedTitle(live))
        assertEquals("停止", nm.getNotification(live).actions.single().title)
        assertEquals(IslandService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(IslandClock.base > 0)

        // An end post, here under recorder id 2, cancels the live island and posts the completed
        // one with a 20,000 ms timeout and the ongoing flag, and the clock reads 0 again.
        svc.onNotificationPosted(recorderNotification("录制完成", "已保存到相册", 2))
        assertNull(postedTitle(live))
        val done = nm.getNotification(finished)
        assertEquals("录制完成", postedTitle(finished))
        assertEquals(20_000L, done.timeoutAfter)
        assertTrue(done.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(0L, IslandClock.elapsedMs())
    }

    @Test
    fun mediaAndPlainModesTickAndEndWithoutACompletedState() {
        val svc = listener()
        // Live off and media on route the same post to the media-style notification.
        prefs.edit().putBoolean("live_mode", false).putBoolean("media_mode", true).apply()
        svc.onNotificationPosted(recorderNotification("正在录屏", ""))
        assertEquals("android.app.Notification\$MediaStyle", nm.getNotification(media).extras.getString(Notification.EXTRA_TEMPLATE))
        // Two seconds of looper time rewrite the text to 00:02 with no new post, so the media
        // notification is updated on a timer.
        idle(2000)
        assertEquals("00:02", nm.getNotification(media).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        svc.onNotificationPosted(recorderNotification("录制完成", "", 2))
        assertNull(postedTitle(media))

        // With both modes off, another recording title still counts and the plain notification
        // shows the system chronometer; in neither mode does the end post leave a completed
        // island.
        prefs.edit().putBoolean("media_mode", false).apply()
        svc.onNotificationPosted(recorderNotification("录屏中", ""))
        assertTrue(nm.getNotification(plain).extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        svc.onNotificationPosted(recorderNotification("已停止", "", 2))
        assertNull(postedTitle(plain))
        assertNull(postedTitle(finished))
    }

    @Test
    fun removalOfTheRecordingNotificationFinishesOnlyWhenNoneIsLeft() {
        val svc = listener()
        val rec = recorderNotification("正在录屏", "")
        // Registered as active, so at the first removal the listener still finds a recorder
        // notification and stays live.
        shadowOf(svc).addActiveNotification(rec)
        svc.onNotificationPosted(rec)
        svc.onNotificationRemoved(rec, RankingMap(arrayOf()))
        idle(1000)
        assertEquals("屏幕录制中", postedTitle(live))

        // Once it is cancelled the active list is empty, and a second after the same removal the
        // island is finished.
        svc.cancelNotification(rec.key)
        svc.onNotificationRemoved(rec, RankingMap(arrayOf()))
        idle(1000)
        assertEquals("录制完成", postedTitle(finished))
    }

    @Test
    fun watchdogProbeRaisesAndFinishesTheIsland() {
        val dump = java.io.File.createTempFile("dump", ".txt")
        dump.writeText("MediaProjection com.miui.screenrecorder mProjectionGrant=android.os.Binder@1\n")
        shizuku(device("dumpsys" to "cat '$dump'"), granted = true)
        // With the recorder's process listed the probe goes on to read the dump; without it the
        // probe gives false, as ShizukuTest shows.
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java))
            .setProcesses(listOf(android.app.ActivityManager.RunningAppProcessInfo().apply { processName = "com.miui.screenrecorder" }))
        listener().onListenerConnected()
        waitFor { postedTitle(live) == "屏幕录制中" }
        // The grant turns to null, and 45 seconds of looper time are enough for the next probe to
        // see it and finish the island.
        dump.writeText("MediaProjection com.miui.screenrecorder\n  mProjectionGrant=null\n")
        idle(45_000)
        waitFor { postedTitle(finished) == "录制完成" }
    }

    @Test
    fun blockFinishCancelsTheRecordersEndNotification() {
        val svc = listener()
        svc.onNotificationPosted(recorderNotification("正在录屏", ""))
        val end = recorderNotification("录制完成", "点击查看", 2)
        shadowOf(svc).addActiveNotification(end)
        // With block_finish_notif off the end notification stays active; with it on, the same post
        // makes the listener cancel it.
        svc.onNotificationPosted(end)
        assertEquals(1, svc.activeNotifications.size)

        prefs.edit().putBoolean("block_finish_notif", true).apply()
        svc.onNotificationPosted(end)
        assertEquals(0, svc.activeNotifications.size)
    }

    @Test
    fun stopActionRunsTheChainToForceStop() {
        val bin = device("am" to "exit 0", "dumpsys" to "")
        shizuku(bin, granted = true)
        val svc = listener()
        svc.onNotificationPosted(recorderNotification("正在录屏", ""))
        val island = startedIsland()
        // The Stop action starts IslandService with ACTION_STOP; Robolectric only records that, so
        // the test delivers it to the island by hand.
        nm.getNotification(live).actions.single().actionIntent.send()
        idle()
        val stop = shadowOf(app).nextStartedService
        assertEquals(IslandService.ACTION_STOP, stop.action)
        island.withIntent(stop).startCommand(0, 2)
        idle()
        // Stopping first shows the in-progress title under the finished id and clears isRunning;
        // the completed title follows within ten seconds, and the am script logs the recorder's
        // STOP broadcast.
        assertEquals("正在结束录制…", postedTitle(finished))
        assertFalse(IslandService.isRunning)
        waitFor(10_000) { postedTitle(finished) == "录制完成" }
        assertTrue(calls(bin).contains("am broadcast -a com.miui.screenrecorder.intent.action.STOP -p com.miui.screenrecorder"))
    }

    @Test
    fun receiverFallsBackWithoutTheListener() {
        // With no listener built and no Shizuku, the receiver sends every action of
        // STOP_BROADCASTS as a broadcast from the app itself.
        app.sendBroadcast(Intent("dev.obnodor.app.action.STOP_RECORDING").setPackage(app.packageName))
        idle()
        val sent = shadowOf(app).broadcastIntents.map { it.action }
        assertTrue(sent.containsAll(RecordingStopReceiver.STOP_BROADCASTS))

        val bin = device("am" to "exit 0")
        shizuku(bin, granted = true)
        // With Shizuku granted, the same request runs three am broadcast commands, awaited because
        // they end off the main thread.
        app.sendBroadcast(Intent("dev.obnodor.app.action.STOP_RECORDING").setPackage(app.packageName))
        waitFor { calls(bin).lines().count { it.startsWith("am broadcast") } == 3 }
    }

    @Test
    fun closeActionRemovesTheCompletedIsland() {
        val svc = listener()
        svc.onNotificationPosted(recorderNotification("正在录屏", ""))
        svc.onNotificationPosted(recorderNotification("录制完成", "", 2))
        nm.getNotification(finished).actions.single { it.title == "关闭" }.actionIntent.send()
        idle()
        assertNull(postedTitle(finished))
    }

    /** Runs the IslandService that the listener asked for, as Android would. */
    private fun startedIsland() = Robolectric.buildService(IslandService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1)
}
