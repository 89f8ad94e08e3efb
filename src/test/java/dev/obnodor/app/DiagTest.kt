package dev.obnodor.app

import android.app.Notification
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowNotificationListenerService

/** Diagnostics capture, the heartbeat job and the crash log. */
class DiagTest : ScreenTest() {
    @Test
    fun captureShowsWhatTheListenerSeesOrThatItIsNotConnected() {
        click("诊断信息")
        click("抓取通知")
        screenHas("通知监听未连接")

        val svc = Robolectric.buildService(RecordingListenerService::class.java).create().get()
        val stop = Notification.Action.Builder(null as Icon?, "结束", PendingIntent.getBroadcast(app, 0, Intent("x"), PendingIntent.FLAG_IMMUTABLE)).build()
        org.robolectric.Shadows.shadowOf(svc).addActiveNotification(recorderNotification("正在录屏", "00:05", 1, stop))
        svc.onNotificationPosted(recorderNotification("正在录屏", "00:05"))
        click("抓取通知")
        screenHas("[com.miui.screenrecorder] 正在录屏 | 00:05 动作=[结束]")
        screenHas("收到开始通知: 正在录屏 | 00:05")
    }

    @Test
    fun heartbeatIsScheduledOnceAndAsksForTheRebind() {
        rule.activityRule.scenario.recreate()
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        assertEquals(listOf(HeartbeatJobService::class.java.name), jobs.map { it.service.className })
        assertTrue(jobs.single().isPeriodic)

        val rebinds = ShadowNotificationListenerService.getRebindRequestCount()
        Robolectric.buildService(HeartbeatJobService::class.java).create().get().onStartJob(null)
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount())
        Robolectric.buildService(RecordingListenerService::class.java).create()
        Robolectric.buildService(HeartbeatJobService::class.java).create().get().onStartJob(null)
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount())
    }

    @Test
    fun crashOnTheMainThreadIsShownAtTheNextStartAndCleared() {
        val crash = File(app.filesDir, "crash.txt")
        val main = Looper.getMainLooper().thread
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(main, IllegalStateException("计时崩了"))
        assertTrue(crash.readText().startsWith("java.lang.IllegalStateException: 计时崩了"))

        rule.activityRule.scenario.recreate()
        screenHas("上次崩溃：\njava.lang.IllegalStateException: 计时崩了")
        click("清除崩溃日志")
        assertFalse(crash.exists())
        assertEquals("已清除", toast())
        rule.onNodeWithText("上次崩溃", substring = true).assertDoesNotExist()
    }
}
