package dev.obnodor.app

import android.app.Notification

/** 诊断抓取：监听服务眼下看到的通知、录屏探测的最近结果、运行日志。 */
object DiagRunner {
    fun capture(ctx: android.content.Context, svc: RecordingListenerService?): String = buildString {
        val active = svc?.let { runCatching { it.activeNotifications }.getOrNull() }
        if (active == null) {
            appendLine("通知监听未连接：去「通知使用权」里允许本应用")
        } else {
            appendLine("活跃通知 ${active.size} 条：")
            for (n in active) {
                val e = n.notification.extras
                val labels = n.notification.actions?.joinToString("/") { it.title ?: "" } ?: ""
                appendLine("[${n.packageName}] ${e?.getCharSequence(Notification.EXTRA_TITLE) ?: ""} | " +
                    "${e?.getCharSequence(Notification.EXTRA_TEXT) ?: ""} 动作=[$labels]")
            }
        }
        appendLine("探测：录制=${RecorderProbe.lastRecording} ${RecorderProbe.lastRaw}")
        if (RecorderProbe.lastProjectionDump.isNotBlank()) appendLine("media_projection：\n${RecorderProbe.lastProjectionDump.trim()}")
        appendLine("--- 运行日志（${ctx.packageName}）---")
        synchronized(RunLog) { RunLog.lines.toList() }.forEach { appendLine(it) }
    }
}
