/*
 * Points update_url at a LocalUpdateServer offering version 2.0 while the app is 1.0, then checks
 * UpdateChecker directly and through the home screen's update dialog. The pref is written in init,
 * before the compose rule starts MainActivity, so its quiet check on start already asks this
 * server.
 */
package dev.obnodor.app

import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.test.onNodeWithText
import org.robolectric.Shadows.shadowOf

/** Self-update against an update server on 127.0.0.1. */
class UpdateTest : ScreenTest() {
    /**
     * The default 300,000-byte APK shows as 292 KB: 300,000 / 1024 is 292.97, cut down to 292.
     */
    private val server = LocalUpdateServer(2, "2.0", listOf("修复计时", "新增媒体模式"))

    init {
        prefs.edit().putString("update_url", server.url).apply()
    }

    @After
    fun stopServer() = server.stop()

    private fun dialogShown() = rule.onAllNodes(androidx.compose.ui.test.hasText("发现新版本 2.0")).fetchSemanticsNodes().isNotEmpty()

    private fun quietCheck() {
        // 1.3 s of looper time come first, then the looper keeps turning while the dialog is
        // awaited.
        idle(1300)
        rule.waitUntil(5000) { idle(); dialogShown() }
    }

    @Test
    fun quietCheckOpensTheDialogWithVersionSizeAndChangelog() {
        quietCheck()
        for (text in listOf("当前 1.0 · 292 KB", "修复计时", "新增媒体模式")) screenHas(text)
    }

    @Test
    fun checkGivesOnlyANewerVersionNotSkippedOnAQuietCheck() {
        // check(app, false) leaves out a skipped version while check(app, true) still returns it,
        // with url resolved against update.json's address.
        assertEquals("2.0", UpdateChecker.check(app, false)!!.versionName)
        UpdateChecker.skipVersion(app, 2)
        assertNull(UpdateChecker.check(app, false))
        assertEquals(server.url.replace("update.json", "app.apk"), UpdateChecker.check(app, true)!!.url)
        // An older version and text that is not JSON both give null.
        for (json in listOf("""{"versionCode":1,"versionName":"1.0","url":"a.apk"}""", "not json")) {
            File(server.dir, "update.json").writeText(json)
            assertNull(UpdateChecker.check(app, true))
        }
        server.stop()
        assertNull(UpdateChecker.check(app, true))
        click("检查更新")
        waitFor { toast() == "已是最新版本" }
    }

    @Test
    fun downloadShowsProgressThenAsksTheInstaller() {
        val progress = mutableListOf<Int>()
        UpdateChecker.download(app, UpdateChecker.check(app, true)!!) { progress += it }
        // Progress comes in ascending order, without repeats, ending at 100.
        assertEquals(progress.sorted().distinct(), progress)
        assertEquals(100, progress.last())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        quietCheck()
        click("立即下载")
        val install = started(Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent's content URI yields the exact bytes the server holds.
        val apk = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File(server.dir, "app.apk").readBytes(), apk)
        rule.waitUntil(5000) { !dialogShown() }
    }

    @Test
    fun failedDownloadShowsItsErrorInTheDialog() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        quietCheck()
        // The server now answers 404; the dialog shows it and keeps its download button.
        File(server.dir, "app.apk").delete()
        click("立即下载")
        screenHas("HTTP 404")
        rule.onNodeWithText("立即下载").assertExists()
    }

    @Test
    fun withoutInstallPermissionItIsGrantedOverShizukuOrItsPageOpens() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        quietCheck()
        click("立即下载")
        assertEquals("请先允许安装未知应用", toast())
        started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)

        // With Shizuku granted, the app allows REQUEST_INSTALL_PACKAGES through appops and goes on
        // to install instead.
        val bin = device("appops" to "exit 0")
        shizuku(bin, granted = true)
        click("立即下载")
        started(Intent.ACTION_VIEW)
        assertTrue(calls(bin).contains("appops set dev.obnodor.app REQUEST_INSTALL_PACKAGES allow"))
    }

    @Test
    fun skipAndCloseCloseTheDialog() {
        quietCheck()
        click("不再提醒")
        assertTrue(!dialogShown())
        // Skip stores versionCode 2, yet a manual check still opens the dialog.
        assertEquals(2L, prefs.getLong("skip_version", 0))
        click("检查更新")
        rule.waitUntil(5000) { idle(); dialogShown() }
        click("关闭")
        assertTrue(!dialogShown())
    }
}
