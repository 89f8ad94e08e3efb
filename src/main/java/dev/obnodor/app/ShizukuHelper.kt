package dev.obnodor.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import rikka.shizuku.Shizuku

/** 经 Shizuku 执行特权 shell 命令：授权、停录屏、导出录屏 APK。 */
object ShizukuHelper {
    private const val REQUEST_CODE = 0x1d
    private const val EXPORT_PATH = "/sdcard/Download/miui_screenrecorder.apk"

    /** Shizuku 服务（binder）在。 */
    val available: Boolean
        get() = runCatching { Shizuku.pingBinder() }.getOrDefault(false)

    /** 已获 Shizuku 授权。 */
    val granted: Boolean
        get() = available && runCatching { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }.getOrDefault(false)

    fun requestPermission() {
        runCatching { Shizuku.requestPermission(REQUEST_CODE) }.onFailure { RunLog.add("Shizuku 请求授权失败：${it.message}") }
    }

    // Shizuku 13 的 newProcess 不再公开
    private val newProcess by lazy {
        Shizuku::class.java.getDeclaredMethod(
            "newProcess", Array<String>::class.java, Array<String>::class.java, String::class.java
        ).apply { isAccessible = true }
    }

    /**
     * 经 Shizuku 远程进程执行命令，返回（退出码, 标准输出+错误输出）；单个参数按 shell 命令行执行。
     * 失败时退出码为 -1，输出为原因。
     */
    fun exec(vararg cmd: String): Pair<Int, String> = try {
        val argv = if (cmd.size == 1) arrayOf("sh", "-c", cmd[0]) else arrayOf(*cmd)
        val p = newProcess.invoke(null, argv, null, null) as Process
        val out = p.inputStream.bufferedReader().use { it.readText() } + p.errorStream.bufferedReader().use { it.readText() }
        p.waitFor() to out
    } catch (t: Throwable) {
        -1 to "执行失败：${(t.cause ?: t).message ?: t.javaClass.simpleName}"
    }

    private fun line(name: String, r: Pair<Int, String>) =
        "$name: " + if (r.first == 0) "OK" else "失败(${r.first}) ${r.second.trim()}"

    /** 授予通知使用权（RecordingListenerService）与通知 app-op，每项一行。 */
    fun grantPermissions(ctx: Context): String {
        val listener = ComponentName(ctx, RecordingListenerService::class.java).flattenToString()
        val access = exec("cmd notification allow_listener $listener")
        val appops = exec("appops set ${ctx.packageName} POST_NOTIFICATION allow")
        return line("通知使用权", access) + "\n" + line("通知权限(appops)", appops)
    }

    /** 发录屏应用的停止广播，返回一行结果。 */
    fun stopScreenRecording(ctx: Context): String =
        RecordingStopReceiver.STOP_BROADCASTS.joinToString(" ") { action ->
            "${action.substringAfterLast('.')}=${exec("am broadcast -a $action -p ${RecordingStopReceiver.RECORDER_PKG}").first}"
        }

    /** 把录屏应用的安装包复制到 下载/miui_screenrecorder.apk。 */
    fun exportRecorderApk(): String {
        if (!available) return "Shizuku 未运行，无法提取"
        if (!granted) return "Shizuku 未授权，无法提取"
        val src = exec("pm path ${RecordingStopReceiver.RECORDER_PKG}").second.lineSequence()
            .firstOrNull { it.startsWith("package:") }?.removePrefix("package:")?.trim()
            ?: return "找不到 ${RecordingStopReceiver.RECORDER_PKG} 的安装包"
        val cp = exec("cp '$src' $EXPORT_PATH")
        return if (cp.first == 0) "已提取 $src → $EXPORT_PATH" else "复制失败：${cp.second.trim()}"
    }
}
