/*
 * Runs the home screen with ShizukuStandIn, whose shell commands are the device scripts, and
 * checks toasts, diagnostic text and the commands in calls.log. Without a shizuku call the app
 * sees no Shizuku at all, and granted decides whether permission is already given. Work off the
 * main thread is awaited on a toast or a log count.
 */
package dev.obnodor.app

import android.app.ActivityManager
import android.content.Context
import java.io.File
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Shizuku through the stand-in, with commands on PATH that play the device's. */
class ShizukuTest : ScreenTest() {
    private fun showDiag() = click("诊断信息")


    @Test
    fun setupAsksForPermissionThenShowsTheGrantResult() {
        val bin = device("cmd" to "exit 0", "appops" to "exit 0")
        shizuku(bin)
        // Handed over without permission, so the first tap asks for it; the grant then runs cmd
        // and appops to give listener and notification access.
        assertFalse(ShizukuHelper.granted)
        showDiag()
        click("Shizuku 授权")
        waitFor { toast() == "授权完成" }
        assertTrue(ShizukuHelper.granted)
        screenHas("通知使用权: OK")
        rule.onNodeWithText("Shizuku：已就绪").assertExists()
        assertTrue(calls(bin).contains("cmd notification allow_listener dev.obnodor.app/dev.obnodor.app.RecordingListenerService"))
        assertTrue(calls(bin).contains("appops set dev.obnodor.app POST_NOTIFICATION allow"))

        // appops now fails with exit code 2 and a stderr line, and the diagnostics show both.
        File(bin, "appops").writeText("#!/bin/sh\necho 'Unknown operation' >&2\nexit 2\n")
        click("一键授权")
        assertEquals("正在授予权限…", toast())
        waitFor { toast() == "授权未全部成功，看诊断信息" }
        screenHas("通知权限(appops): 失败(2) Unknown operation")
    }

    @Test
    fun withoutShizukuEachShowsItsOwnMessage() {
        // No ShizukuStandIn is handed over here, so each button gives its own message.
        click("Shizuku 授权")
        assertEquals("未检测到 Shizuku，请先启动 Shizuku", toast())
        click("一键授权")
        assertEquals("Shizuku 未运行：先打开 Shizuku App 启动服务", toast())
        click("抓取省电页")
        assertEquals("需要 Shizuku 才能读系统活动记录", toast())
        showDiag()
        click("提取录屏 APK")
        waitFor { toast() == "提取失败，看诊断输出" }
        screenHas("Shizuku 未运行，无法提取")
        // The probe gives null, not false, when Shizuku is missing.
        assertNull(RecorderProbe.projectionActive(app))
    }

    @Test
    fun recorderProbeFollowsWhatDumpsysPrinted() {
        val dump = java.io.File.createTempFile("dump", ".txt")
        shizuku(device("dumpsys" to "cat '$dump'"), granted = true)
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        // No recorder process yet: false, with lastRaw noting the missing pid.
        assertEquals(false, RecorderProbe.projectionActive(app))
        assertEquals("pid=none(local)", RecorderProbe.lastRaw)

        // With the process listed, a Binder grant reads as active and a null grant as inactive.
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { processName = "com.miui.screenrecorder" }))
        dump.writeText("MediaProjection owner com.miui.screenrecorder mProjectionGrant=android.os.Binder@1\n")
        assertEquals(true, RecorderProbe.projectionActive(app))
        dump.writeText("MediaProjection owner com.miui.screenrecorder mProjectionGrant=null\n")
        assertEquals(false, RecorderProbe.projectionActive(app))
        assertFalse(RecorderProbe.stillRecording(app))
        showDiag()
        // A second of looper time lets the diagnostics run their probe; the three signals shown
        // are each -1 here.
        idle(1000); rule.waitForIdle()
        screenHas("录屏探测：false")
        screenHas("探测：通知=-1 无授权=-1 进程=-1 → false")
    }

    @Test
    fun exportAndPowerCaptureShowWhatTheCommandsGave() {
        // pm prints one path; dumpsys prints a resumed-activity line and a line that must not
        // reach the screen.
        val bin = device(
            "pm" to "echo package:/system/priv-app/Recorder/Recorder.apk",
            "cp" to "exit 0",
            "dumpsys" to "echo '  mResumedActivity: ActivityRecord{1 u0 com.miui.powerkeeper/.ui.HiddenAppsConfigActivity t9}'\necho 'nothing here'",
        )
        shizuku(bin, granted = true)
        showDiag()
        click("提取录屏 APK")
        waitFor { toast() == "已保存到 下载/miui_screenrecorder.apk" }
        screenHas("已提取 /system/priv-app/Recorder/Recorder.apk → /sdcard/Download/miui_screenrecorder.apk")
        assertTrue(calls(bin).contains("cp /system/priv-app/Recorder/Recorder.apk /sdcard/Download/miui_screenrecorder.apk"))

        click("抓取省电页")
        // The power-page capture runs dumpsys activity three times, showing the mResumedActivity
        // line and not the other.
        waitFor { calls(bin).lines().count { it.startsWith("dumpsys activity") } == 3 }
        screenHas("mResumedActivity: ActivityRecord{1 u0 com.miui.powerkeeper/.ui.HiddenAppsConfigActivity t9}")
        rule.onNodeWithText("nothing here", substring = true).assertDoesNotExist()
    }
}
