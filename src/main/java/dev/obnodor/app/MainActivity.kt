/*
 * Hosts the app's single Compose screen and the logic behind it. onCreate registers Shizuku
 * listeners, schedules the heartbeat job, asks for permissions and starts a one-second ticker.
 * Every path that changes something ends in refresh(), which rebuilds one immutable UiState from
 * preferences, probes and cached strings so Compose repaints. Slow work, such as diagnostic
 * capture, APK export, permission grants, update download and activity dumps, runs on plain
 * threads that write into the cache fields and then post refresh() back to the main thread. Vendor
 * settings pages are reached by trying explicit component names in order, falling back to the app
 * details screen.
 */
package dev.obnodor.app

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Locale
import rikka.shizuku.Shizuku

class MainActivity : ComponentActivity() {
    /**
     * Bound to the main looper, so the ticker, the Shizuku callbacks and the update callbacks all
     * run on the UI thread; onDestroy empties it.
     */
    private val handler = Handler(Looper.getMainLooper())
    companion object
    /**
     * Assigned in onCreate before the first refresh(); every preference read in refresh and
     * actions depends on that order.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Backed by Compose state, so assigning a whole new UiState is what makes HyperScreen
     * recompose; fields are never mutated in place.
     */
    private var ui by mutableStateOf(UiState())

    /**
     * Null hides the crash section; onClearCrash resets it to null after deleting the file.
     */
    private var crashCache: String? = null
    /**
     * Holds the latest capture, export or grant output; refresh appends it under its own heading
     * when it is non-empty.
     */
    private var diagCache = ""
    private var updateInfo: UpdateChecker.Info? = null
    private var updateDownloading = false
    /**
     * -1 means no known progress (idle or indeterminate); it is reset to -1 whenever a download
     * starts, ends or fails.
     */
    private var updateProgress = -1
    private var updateError = ""
    private var captureCache = ""
    /**
     * Entries are "package/class" strings; onPickPower indexes this list by position, so the UI
     * list must come from this same snapshot.
     */
    private var powerCache: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 媒体模式默认关闭（强制恢复）
        getSharedPreferences("island_prefs", MODE_PRIVATE).edit()
            .putBoolean("media_mode", false).apply()
        // EdgeToEdge 失败不影响启动
        runCatching { enableEdgeToEdge() }
        // The media_mode write just above uses apply(), which updates the in-memory preferences at
        // once, so the first refresh already sees it as false.
        prefs = getSharedPreferences("island_prefs", MODE_PRIVATE)

        // 读上次崩溃日志
        crashCache = runCatching {
            val f = File(filesDir, "crash.txt")
            // Keeps at most 900 characters; a missing file or a read error yields null, so no
            // crash text is shown.
            if (f.exists()) "上次崩溃：\n" + f.readText().take(900) else null
        }.getOrNull()

        // If composition setup throws, the failure is only logged and the rest of onCreate still
        // runs.
        runCatching { setContent { HyperScreen(ui, actions()) } }
            .onFailure { Log.e("ObnoDor", "setContent failed", it) }

        // Shizuku 监听：授权结果、binder 到达/断开后刷新
        runCatching { Shizuku.addRequestPermissionResultListener(shizukuListener) }
        // The sticky variant also fires right away when the binder is already present, so a
        // running service is noticed without waiting for a reconnect.
        runCatching { Shizuku.addBinderReceivedListenerSticky(binderReceivedListener) }
        runCatching { Shizuku.addBinderDeadListener(binderDeadListener) }

        // Runs on every creation; whether a second schedule replaces the first is left to
        // HeartbeatJobService.
        HeartbeatJobService.schedule(this)
        maybeRequestNotificationPermission()
        maybeAutoAuthorizeShizuku()
        // Fills the UI once before the ticker's first pass and before the delayed update check.
        refresh()
        // The first tick runs on the next loop pass; after that it repeats every 1000 ms.
        handler.post(ticker)
        // Passes manual = false, so the check shows no "already latest" toast when nothing new is
        // found.
        handler.postDelayed({ checkUpdate(false) }, 1200) // 打开后静默查更新
    }

    /**
     * Permissions granted in settings pages opened from here are picked up as soon as the user
     * returns.
     */
    override fun onResume() { super.onResume(); refresh() }
    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending post, so the ticker, delayed update check and
        // lock-hint move all stop with the activity.
        handler.removeCallbacksAndMessages(null)
        runCatching {
            Shizuku.removeBinderReceivedListener(binderReceivedListener)
            Shizuku.removeBinderDeadListener(binderDeadListener)
            Shizuku.removeRequestPermissionResultListener(shizukuListener)
        }
    }

    private val ticker = object : Runnable {
        // Reschedules itself, so the status keeps refreshing even while the activity is in the
        // background, until onDestroy clears the handler.
        override fun run() { refresh(); handler.postDelayed(this, 1000) }
    }

    /**
     * Logs every result, then moves the work onto the handler so refresh and setup are started
     * from the main thread.
     */
    private val shizukuListener = Shizuku.OnRequestPermissionResultListener { _, grantResult ->
        RunLog.add("Shizuku 授权结果：$grantResult")
        handler.post {
            refresh()
            // A denial only refreshes the status; privileged setup starts only on a grant.
            if (grantResult == PackageManager.PERMISSION_GRANTED) runPrivilegedSetup()
        }
    }

    // Shizuku 服务可用或断开时也要刷新状态（此时不会有授权结果回调）
    private val binderReceivedListener = Shizuku.OnBinderReceivedListener { handler.post { refresh() } }
    /**
     * Only refreshes; re-running setup after a reconnect is left to the user or the next launch.
     */
    private val binderDeadListener = Shizuku.OnBinderDeadListener { handler.post { refresh() } }

    /**
     * Called from the setContent lambda, so it may be rebuilt when that lambda recomposes; the
     * lambdas hold no state of their own and act on the activity's fields and preferences.
     */
    private fun actions() = UiActions(
        onTestIsland = {
            if (IslandPoster.canPostPromoted(this) == false) toast("系统未允许实时更新，请在通知设置里允许「提升」")
            if (!prefs.getBoolean("live_mode", true)) prefs.edit().putBoolean("live_mode", true).apply()
            IslandPoster.postTestLive(this)
            toast("已发送，看顶部芯片"); refresh()
        },
        onReauthorize = { fixPermissions() },
        onOpenListener = { runCatching { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
        onOpenNotif = {
            runCatching {
                // Opens this app's own notification settings page; a launch failure becomes a
                // toast instead of a crash.
                startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure { toast("打不开通知设置") }
        },
        onShizuku = { authorizeShizuku() },
        onToggleLive = { v -> prefs.edit().putBoolean("live_mode", v).apply(); refresh() },
        onToggleMedia = { v -> prefs.edit().putBoolean("media_mode", v).apply(); refresh() },
        onToggleDismiss = { v -> prefs.edit().putBoolean("allow_dismiss", v).apply(); refresh() },
        onPickFinishSeconds = { s -> prefs.edit().putInt("finish_seconds", s).apply(); refresh() },
        onCustomFinish = { showFinishSecondsDialog() },
        onAutostart = { openAutostartPage() },
        onPower = { openPowerPage() },
        onToggleDiag = { refresh(forceDiag = true) },
        onCapture = {
            diagCache = "抓取中…"; refresh()
            thread {
                // Runs on a worker thread; any exception becomes a failure message, so diagCache
                // always receives a string.
                val dump = runCatching {
                    DiagRunner.capture(this, RecordingListenerService.instance)
                }.getOrElse { "抓取失败：${it.message}" }
                // Written from the worker thread and read by refresh on the main thread after
                // runOnUiThread.
                diagCache = dump
                runOnUiThread { refresh() }
            }
        },
        onExportApk = {
            diagCache = "提取中…"; refresh()
            thread {
                // Same pattern as capture: the result text, or the error message, ends up in
                // diagCache.
                val r = runCatching { ShizukuHelper.exportRecorderApk() }
                    .getOrElse { "提取失败：${it.message}" }
                diagCache = r
                // Success is judged only by the result text containing the target download path;
                // any other text gets the failure toast.
                runOnUiThread { refresh(); toast(if (r.contains("/sdcard/Download/miui_screenrecorder.apk")) "已保存到 下载/miui_screenrecorder.apk" else "提取失败，看诊断输出") }
            }
        },
        onClearCrash = {
            runCatching { File(filesDir, "crash.txt").delete() }
            crashCache = null; toast("已清除"); refresh()
        },
        onOpenAuthor = { openAuthorPage() },
        onCapturePower = { capturePowerPage() },
        onPickPower = { i -> val c = powerCache[i]; val ok = launchPower(c, "Hyper录屏岛"); toast(if (ok) "已打开：$c" else "打不开：$c") },
        onThemeMode = { m -> prefs.edit().putInt("theme_mode", m).apply(); refresh() },
        onCheckUpdate = { checkUpdate(manual = true) },
        onStartUpdate = { startUpdate() },
        onSkipUpdate = { updateInfo?.let { UpdateChecker.skipVersion(this, it.versionCode) }; updateInfo = null; updateError = ""; refresh() },
        onDismissUpdate = { updateInfo = null; updateError = ""; refresh() },
        onLockHint = {
            // 提示用户在最近任务里锁定卡片，稍后退到后台
            toast("已切到后台：打开最近任务，把卡片下滑或左滑，点「锁定」")
            handler.postDelayed({ moveTaskToBack(true) }, 1200)
        },
        onToggleHideRecents = { v -> prefs.edit().putBoolean("hide_recents", v).apply(); if (v) toast("已开启：退出后最近任务不再显示本应用"); refresh() },
        onToggleBlockFinishNotif = { v -> prefs.edit().putBoolean("block_finish_notif", v).apply(); toast(if (v) "已开启：不再弹系统那条「录制完成」" else "已关闭：系统结束通知会照常出现"); refresh() },
    )

    /**
     * theme_mode 0 follows the system night mode, 1 forces light and 2 forces dark; any other
     * value behaves like 0.
     */
    private fun isDarkNow(): Boolean = when (prefs.getInt("theme_mode", 0)) {
        1 -> false
        2 -> true
        else -> (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * For example 5_242_880 bytes gives "5.0 MB", 512_000 gives "500 KB" by integer division, and
     * zero or negative gives an empty string.
     */
    private fun fmtSize(b: Long): String = when {
        b <= 0L -> ""
        b >= 1_048_576L -> "%.1f MB".format(b / 1024.0 / 1024.0)
        else -> "%d KB".format(b / 1024)
    }

    /**
     * The check runs off the main thread; its result is posted back so the update fields are only
     * ever written on the UI thread.
     */
    private fun checkUpdate(manual: Boolean) = thread {
        val info = UpdateChecker.check(this, manual)
        handler.post {
            updateInfo = info; updateError = ""
            // A null result means no update; only a manual check tells the user so.
            if (info == null && manual) toast("已是最新版本")
            refresh()
        }
    }

    private fun startUpdate() {
        // Without pending update info there is nothing to download.
        val info = updateInfo ?: return
        // 先尝试自动授「安装未知应用」，失败才打开开关页
        if (!UpdateChecker.canInstall(this) && !UpdateChecker.tryGrantInstallAppOp(this)) {
            // Reached only when the install permission is missing and granting it directly also
            // failed.
            toast("请先允许安装未知应用"); UpdateChecker.openInstallPermission(this); return
        }
        // Marks the download as started with indeterminate progress and clears any old error
        // before the thread starts.
        updateDownloading = true; updateProgress = -1; updateError = ""; refresh()
        thread {
            try {
                // Each progress value is posted to the handler so the state fields stay
                // main-thread only.
                val file = UpdateChecker.download(this, info) { p -> handler.post { updateProgress = p; refresh() } }
                handler.post {
                    updateDownloading = false; updateProgress = -1
                    // An install exception is kept as the error text, and updateInfo is cleared
                    // either way, so the update details are dropped after any install attempt.
                    runCatching { UpdateChecker.install(this, file) }
                        .onFailure { updateError = it.message ?: "安装失败" }
                    updateInfo = null
                    refresh()
                }
            } catch (t: Throwable) {
            // A download failure keeps updateInfo, so the same update can be started again.
            handler.post { updateDownloading = false; updateProgress = -1; updateError = t.message ?: "下载失败"; refresh() }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // isChangingConfigurations keeps a rotation or theme change from removing the task.
        if (prefs.getBoolean("hide_recents", false) && !isChangingConfigurations)
            runCatching { finishAndRemoveTask() }   // 退出后不留在最近任务
    }

    /** @param forceDiag true → also flip the diagnostics collapsed↔expanded (only used by
     *  onRefresh). Every other caller just re-evaluates state and repaints. */
    private fun refresh(forceDiag: Boolean = false) {
        // Compose renders status on composition; we just compute and store.
        val durMs = IslandClock.elapsedMs()
        val notifListener = isNotificationListenerEnabled()
        // Counts as ready only when the service is running and this app holds its permission.
        val shizuku = ShizukuHelper.available && ShizukuHelper.granted
        val notif = checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // keepAlive mirrors the notification-listener state alone.
        val ok = notifListener
        // canPostPromoted is tri-state; null (unsupported) counts as not allowed here, just like
        // false.
        val liveOk = IslandPoster.canPostPromoted(this) == true

        // diagnostics text
        val diag = buildString {
            append("设备 ${Build.MANUFACTURER} ${Build.MODEL} · SDK ${Build.VERSION.SDK_INT}\n")
            // Maps the tri-state result to text: true is available, false is not allowed, and null
            // is not supported by the system.
            append("实时更新：${IslandPoster.canPostPromoted(this@MainActivity).let { p -> when(p){true->"可用";false->"未允许（去通知设置开「提升」）";null->"系统不支持"} }}\n")
            append("超级岛支持：${IslandSupport.isIslandSupported}\n")
            append("焦点协议版本：${IslandSupport.focusProtocolVersion(this@MainActivity)}\n")
            append("录屏探测：${RecorderProbe.lastRecording} · 计时 ${formatSec(durMs / 1000)}\n")
            // lastTime stays 0 until a probe has run, so the detail line only appears after one.
            if (RecorderProbe.lastTime > 0L)
                append("探测：通知=${RecorderProbe.lastNotif} 无授权=${RecorderProbe.lastProjNull} 进程=${RecorderProbe.lastPid} → ${RecorderProbe.lastRecording}\n")
            append("服务运行：${IslandService.isRunning}\n")
            if (diagCache.isNotEmpty()) { append("\n--- 最近一次抓取 ---\n"); append(diagCache) }
        }

        val liveMode = prefs.getBoolean("live_mode", true)
        val mediaMode = prefs.getBoolean("media_mode", false)
        // The default of 20 seconds matches the fallback used by the finish-seconds dialog.
        val finSec = prefs.getInt("finish_seconds", 20)
        // Shows an empty version string if the package lookup fails or has no versionName.
        val appVer = runCatching { packageManager.getPackageInfo(packageName, 0).versionName ?: "" }.getOrDefault("")
        val allowDismiss = prefs.getBoolean("allow_dismiss", false)
        val themeMode = prefs.getInt("theme_mode", 0)
        val isDarkNow = isDarkNow()
        val hideRecents = prefs.getBoolean("hide_recents", false)
        val blockFinish = prefs.getBoolean("block_finish_notif", false)
        // Every field is recomputed except diagVisible, which carries over from the previous state
        // and is inverted only when forceDiag is true.
        ui = UiState(
            listenerOk = notifListener,
            shizukuOk = shizuku,
            notifOk = notif,
            keepAlive = ok,
            promotedOk = liveOk,
            liveMode = liveMode,
            mediaMode = mediaMode,
            finishSeconds = finSec,
            allowDismiss = allowDismiss,
            diagVisible = if (forceDiag) !ui.diagVisible else ui.diagVisible,
            diagText = diag,
            crashText = crashCache,
            versionName = appVer,
            captureText = captureCache,
            powerList = powerCache,
            themeMode = themeMode,
            darkUi = isDarkNow,
            hideRecents = hideRecents,
            blockFinishNotif = blockFinish,
            updateVersion = updateInfo?.versionName ?: "",
            updateChangelog = updateInfo?.changelog ?: emptyList(),
            updateSizeText = updateInfo?.let { fmtSize(it.size) } ?: "",
            updateDownloading = updateDownloading,
            updateProgress = updateProgress,
            updateError = updateError,
        )
    }

    /**
     * The secure setting holds colon-separated component names; a missing value becomes "", which
     * gives false.
     */
    private fun isNotificationListenerEnabled(): Boolean = runCatching {
        val s = Settings.Secure.getString(contentResolver, "enabled_notification_listeners") ?: ""
        // Matches any entry whose text contains this package name, so any of the app's listener
        // components counts.
        s.split(":").any { it.contains(packageName) }
    }.getOrDefault(false)

    private fun maybeRequestNotificationPermission() {
        // Only asks when the permission is missing; the next refresh, from the ticker or onResume,
        // shows the outcome.
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 100)
    }

    // 通过 Shizuku 授予所需权限，结果写入诊断信息
    private fun runPrivilegedSetup() {
        thread {
            // Each attempt overwrites msg, so the last attempt's text is what gets logged and
            // shown.
            var msg = ""
            // 执行两次授权，未全部成功时间隔 600ms；出异常即停止
            for (attempt in 1..2) {
                try {
                    msg = ShizukuHelper.grantPermissions(this)
                    // Both attempts run unless one throws; the 600 ms pause follows only an
                    // attempt whose text lacks either OK marker.
                    if (!(msg.contains("通知使用权: OK") && msg.contains("通知权限(appops): OK"))) Thread.sleep(600)
                } catch (t: Throwable) {
                    msg = "执行异常：${t.message ?: t.javaClass.simpleName}"
                    // The first exception ends the loop and its message replaces any earlier
                    // result.
                    break
                }
            }
            RunLog.add("授权结果：$msg")
            diagCache = msg
            // All OK only when both markers appear in the final text.
            val allOk = msg.contains("通知使用权: OK") && msg.contains("通知权限(appops): OK")
            runOnUiThread {
                refresh(); toast(if (allOk) "授权完成" else "授权未全部成功，看诊断信息")
            }
        }
    }

    // 已授权则直接执行授权设置；未授权则请求 Shizuku 授权。
    private fun maybeAutoAuthorizeShizuku() {
        // Without a running Shizuku service nothing is requested at launch.
        if (!ShizukuHelper.available) return
        if (ShizukuHelper.granted) { runPrivilegedSetup(); return }
        // shizuku_prompted is set on the first prompt, but both branches then make the same
        // request.
        if (!prefs.getBoolean("shizuku_prompted", false)) {
            prefs.edit().putBoolean("shizuku_prompted", true).apply()
            ShizukuHelper.requestPermission()  // 首次：弹系统授权
        } else {
            ShizukuHelper.requestPermission()  // 已提示过：同样直接请求
        }
    }

    private fun fixPermissions() {
        // Separates three states: service down, which shows a hint; not granted, which asks; and
        // granted, which runs setup.
        if (!ShizukuHelper.available) { toast("Shizuku 未运行：先打开 Shizuku App 启动服务"); return }
        if (!ShizukuHelper.granted) { ShizukuHelper.requestPermission(); return }
        toast("正在授予权限…"); runPrivilegedSetup()
    }

    private fun authorizeShizuku() {
        if (!ShizukuHelper.available) { toast("未检测到 Shizuku，请先启动 Shizuku"); return }
        // Like fixPermissions but without the progress toast.
        if (ShizukuHelper.granted) runPrivilegedSetup() else ShizukuHelper.requestPermission()
    }

    /**
     * 完成态停留时长（秒）输入框，保存时限制在 1~600 秒。
     */
    private fun showFinishSecondsDialog() {
        // Preloads the current value so Save with no edits keeps it.
        val cur = prefs.getInt("finish_seconds", 20)
        val et = EditText(this).apply {
            setText(cur.toString()); inputType = InputType.TYPE_CLASS_NUMBER
            // LengthFilter(3) limits input to three digits; the range is enforced on save.
            filters = arrayOf(InputFilter.LengthFilter(3)); setSelection(text.length)
        }
        // Converts 24 dp to pixels for the dialog padding.
        val pad = (24 * resources.displayMetrics.density).toInt()
        val box = FrameLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(et) }
        var committed = cur
        AlertDialog.Builder(this)
            .setTitle("完成态停留时长（秒）")
            .setView(box)
            .setPositiveButton("保存") { _, _ ->
                committed = (et.text.toString().toIntOrNull() ?: 20).coerceIn(1, 600)
                prefs.edit().putInt("finish_seconds", committed).apply()
                toast("已设为 $committed 秒"); refresh()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 小米自启动页候选（按序尝试）
    private fun openAutostartPage() {
        val candidates = listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartDetailManagementActivity",
        )
        // The return inside runCatching leaves the method after the first successful launch; a
        // throwing launch moves on to the next candidate.
        for ((pkg, cls) in candidates)
            runCatching { startActivity(Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return }
        // Reached only when every candidate failed to launch.
        openAppDetail()
    }

    private fun findBySuffix(pkg: String, suffix: String): String? = runCatching {
        val pi = packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
        // Prefers an exported activity with the suffix, then accepts any activity with the suffix.
        val a = pi.activities?.firstOrNull { (it.name ?: "").endsWith(suffix) && it.exported }
            ?: pi.activities?.firstOrNull { (it.name ?: "").endsWith(suffix) }
        // Returns "package/class", or null when the package is missing or nothing matches.
        a?.let { "$pkg/${it.name}" }
    }.getOrNull()

    private fun scanPowerActivities(): List<String> {
        val pkgs = listOf("com.miui.powerkeeper","com.miui.securitycenter","com.miui.securitycore",
            "com.android.settings","com.miui.settings","com.miui.powercenter")
        val out = ArrayList<String>()
        val keys = listOf("power","battery","fuel","save","hiddenapp")
        // A package that is not installed throws inside runCatching and is simply skipped.
        for (pkg in pkgs) runCatching {
            val pi = packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
            pi.activities?.forEach { a -> val n = a.name ?: return@forEach
                // Keywords match anywhere in the class name, ignoring case.
                if (keys.any { n.contains(it, true) }) out.add("$pkg/$n") }
        }
        // Duplicates are removed and at most 40 entries are kept, in package-list order.
        return out.distinct().take(40)
    }

    /** 省电策略：先找详情页，有则直接打开；没有再试直达入口；都不行就列出本机省电页。 */
    private fun openPowerPage() {
        // 1) 详情页
        val detail = findBySuffix("com.miui.securitycenter", "PowerDetailActivity")
            ?: findBySuffix("com.miui.securitycore", "PowerDetailActivity")
        // A detail page found by suffix counts as done only if it actually launches.
        if (detail != null && launchPower(detail, "Hyper录屏岛")) return
        // 2) 直达入口候选
        val candidates = listOf(
            "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
            "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivityAlias",
            "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivity2",
            "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivityAlias2",
            "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivity3",
            "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivityAlias3",
            "com.miui.powerkeeper/com.miui.powerkeeper.ui.PowerAppDetailActivity",
            "com.android.settings/com.android.settings.fuelgauge.BatteryAppDetailActivity",
            "com.android.settings/com.android.settings.fuelgauge.BatteryDetailActivity",
        )
        // Each candidate is checked with exists before launching, and the first one that starts
        // ends the method.
        for (c in candidates) if (exists(c)) if (launchPower(c, "Hyper录屏岛")) return
        // 3) 都不行：扫一下本机真有的省电页，让用户自己点一个试
        powerCache = scanPowerActivities(); refresh()
        // An empty scan falls back to the app details screen; otherwise the list shown through
        // refresh lets the user pick an entry.
        if (powerCache.isEmpty()) { toast("这台机型没有省电策略直达页，已打开应用信息"); openAppDetail() }
        else toast("下面列出本机的省电页，点一个试试")
    }

    private fun exists(component: String): Boolean = runCatching {
        // Destructuring needs at least two parts: a string without "/" throws and yields false,
        // and parts past the second are ignored.
        val (p, c) = component.split("/"); packageManager.getActivityInfo(ComponentName(p, c), 0); true
    }.getOrDefault(false)

    private fun launchPower(component: String, label: String): Boolean = runCatching {
        val (p, c) = component.split("/")
        // Passes this package's name and the given label as extras alongside the explicit
        // component.
        startActivity(Intent().setComponent(ComponentName(p, c))
            .putExtra("package_name", packageName).putExtra("package_label", label)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    }.getOrDefault(false)

    /** 通过 Shizuku 从系统活动记录里抓取省电策略相关 Activity 的包名/类名。 */
    private fun capturePowerPage() {
        // The dumpsys commands need Shizuku access, so the method stops early without it.
        if (!ShizukuHelper.available || !ShizukuHelper.granted) { toast("需要 Shizuku 才能读系统活动记录"); return }
        captureCache = "抓取中…"; refresh()
        thread {
            // 扫一遍活动记录、前台、最近任务，筛含关键词且带 "/" 的行
            val sb = StringBuilder()
            val keys = listOf("powerkeeper","powercenter","power","battery","fuelgauge","appinfo")
            for (cmd in listOf("dumpsys activity activities","dumpsys activity top","dumpsys activity recents")) {
                // Uses only the second element of exec's result as the output text.
                val out = ShizukuHelper.exec(cmd).second
                // Keeps lines that contain a keyword (ignoring case) and a "/", as component names
                // do; at most 30 per command, so 90 lines overall.
                out.lineSequence().filter { l -> val ll = l.lowercase(Locale.ROOT); keys.any { ll.contains(it)} && ll.contains("/") }
                    .take(30).forEach { sb.appendLine(clipLine(it)) }
            }
            // An empty result tells the user to open the target page once first, so it appears in
            // the activity records.
            captureCache = if (sb.isEmpty()) "没抓到，先把「应用信息 → 省电策略」打开一次再回来点" else sb.toString()
            runOnUiThread { refresh() }
        }
    }

    // 去掉首尾空白，最多保留 160 个字符
    fun clipLine(s: String): String = s.trim().take(160)

    private fun openAuthorPage() {
        val uri = Uri.parse("coolapk://com.coolapk.market/user?uid=1234567")
        val alt = Uri.parse("https://www.coolapk.com/u/1234567")
        var ok = false
        // Tries the app-scheme link first and the web link second; a launch that throws moves on
        // to the next link.
        for (u in listOf(uri, alt)) {
            runCatching {
                val i = Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i); ok = true; return@runCatching
            }
            if (ok) break
        }
        // The toast appears only when neither link could be opened.
        if (!ok) toast("打不开酷安，搜索酷安 @SampleAuthor 就能找到我")
    }

    private fun openAppDetail() {
        runCatching {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { toast("打不开设置页") }
    }

    private fun formatSec(sec: Long): String {
        val m = sec / 60; val s = sec % 60
        // For example 3725 seconds gives m = 62, so "01:02:05"; 125 seconds gives "02:05".
        return if (m >= 60) "%02d:%02d:%02d".format(m / 60, m % 60, s) else "%02d:%02d".format(m, s)
    }
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    /**
     * Starts a plain unnamed thread; its result reaches the UI only through handler.post or
     * runOnUiThread.
     */
    private fun thread(block: () -> Unit) = Thread(block).start()
}
