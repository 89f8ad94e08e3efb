package dev.obnodor.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import android.widget.EditText
import android.widget.FrameLayout
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The home screen, clicked as a user clicks it. */
class HomeScreenTest : ScreenTest() {
    @Test
    fun startOpensTheHomeScreen() {
        for (text in listOf("Hyper录屏岛 1.0", "尚未就绪", "通知使用权：未就绪", "✓ 20 秒", "✓ 跟随系统", "版本 1.0"))
            rule.onNodeWithText(text).assertExists()
        rule.onNodeWithText("实时模式").assertIsOn()
        rule.onNodeWithText("媒体模式").assertIsOff()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun testButtonPostsAnIslandThatStopsItself() {
        prefs.edit().putBoolean("live_mode", false).apply()
        click("测试灵动岛")
        assertEquals("已发送，看顶部芯片", toast())
        assertTrue(prefs.getBoolean("live_mode", false))
        val island = Robolectric.buildService(IslandService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals("屏幕录制中", postedTitle(21061))
        idle(IslandPoster.TEST_SECONDS * 1000L)
        assertNull(postedTitle(21061))
        assertTrue(shadowOf(island.get()).isStoppedBySelf)
    }

    @Test
    fun switchesWriteIslandPrefsAndShowTheirState() {
        val switches = listOf("实时模式" to "live_mode", "媒体模式" to "media_mode", "完成态可划掉" to "allow_dismiss",
            "最近任务中隐藏" to "hide_recents", "屏蔽系统「录制完成」通知" to "block_finish_notif")
        for ((label, key) in switches) {
            val was = prefs.getBoolean(key, key == "live_mode")
            click(label)
            assertEquals(!was, prefs.getBoolean(key, was))
            if (was) rule.onNodeWithText(label).assertIsOff() else rule.onNodeWithText(label).assertIsOn()
        }
        assertEquals("已开启：不再弹系统那条「录制完成」", toast())
    }

    @Test
    fun finishSecondsPresetsAndTheCustomDialogKeepOneToSixHundred() {
        click("5 秒")
        assertEquals(5, prefs.getInt("finish_seconds", 0))
        rule.onNodeWithText("完成态停留：5 秒").assertExists()
        for ((typed, kept) in listOf("999" to 600, "0" to 1, "" to 20)) {
            click("自定义秒数")
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            ((shadowOf(dialog).view as FrameLayout).getChildAt(0) as EditText).setText(typed)
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            idle(); rule.waitForIdle()
            assertEquals(kept, prefs.getInt("finish_seconds", 0))
            assertEquals("已设为 $kept 秒", toast())
            rule.onNodeWithText("完成态停留：$kept 秒").assertExists()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeChoiceTurnsTheScreenDarkOrLight() {
        click("深色")
        assertEquals(2, prefs.getInt("theme_mode", 0))
        assertEquals(0xFF000000.toInt(), backgroundPixel())
        click("浅色")
        assertEquals(0xFFF5F5F5.toInt(), backgroundPixel())
        rule.onNodeWithText("✓ 浅色").assertExists()
    }

    private fun backgroundPixel(): Int {
        val decor = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        return bitmap.getPixel(4, decor.height - 4)
    }

    @Test
    fun systemPagesStartTheirIntentsWithFallbacks() {
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "S" } }
        val listener = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.coolapk.com/u/1234567"))
        for (i in listOf(listener, details, web)) pm.addResolveInfoForIntent(i, settings)

        click("通知使用权设置")
        assertTrue(shadowOf(app).nextStartedActivity.filterEquals(listener))
        click("通知设置")
        assertEquals("打不开通知设置", toast())
        click("自启动")
        assertTrue(shadowOf(app).nextStartedActivity.filterEquals(details))
        click("作者主页")
        assertTrue(shadowOf(app).nextStartedActivity.filterEquals(web))
    }

    @Test
    fun powerPageListsTheScannedPagesToPickFrom() {
        click("省电策略")
        assertEquals("这台机型没有省电策略直达页，已打开应用信息", toast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        val page = "com.miui.powerkeeper.ui.PowerSaveActivity"
        install("com.miui.powerkeeper", "com.miui.powerkeeper.ui.BatterySaverActivity", page)
        click("省电策略")
        assertEquals("下面列出本机的省电页，点一个试试", toast())
        click("com.miui.powerkeeper/$page")
        val picked = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.miui.powerkeeper", page), picked.component)
        assertEquals(app.packageName, picked.getStringExtra("package_name"))
        assertEquals("已打开：com.miui.powerkeeper/$page", toast())

        install("com.miui.securitycenter", "com.miui.powercenter.PowerDetailActivity")
        click("省电策略")
        assertEquals("com.miui.powercenter.PowerDetailActivity", shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun install(pkg: String, vararg names: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
        activities = names.map { ActivityInfo().apply { packageName = pkg; name = it; exported = true; applicationInfo = this@apply.applicationInfo } }.toTypedArray()
    })

    @Test
    fun lockHintToastsThenMovesTheTaskBack() {
        click("锁定后台")
        assertEquals("已切到后台：打开最近任务，把卡片下滑或左滑，点「锁定」", toast())
        assertFalse(shadowOf(rule.activity).isTaskMovedToBack)
        idle(1300)
        assertTrue(shadowOf(rule.activity).isTaskMovedToBack)
    }

    @Test
    fun hideFromRecentsRemovesTheTaskWhenItStops() {
        val activity = rule.activity
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(activity.isFinishing)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        click("最近任务中隐藏")
        assertEquals("已开启：退出后最近任务不再显示本应用", toast())
        for (button in listOf("通知使用权设置", "通知设置")) {
            click(button)
            assertTrue(shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(activity.isFinishing)
    }
}
