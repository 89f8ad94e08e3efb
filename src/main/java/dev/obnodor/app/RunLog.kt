/*
 * Keeps the most recent 80 log lines in memory, each with an HH:mm:ss prefix, and mirrors each
 * message to logcat without the prefix.
 */
package dev.obnodor.app

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 极简内存日志：保留最近 80 条带时间戳的记录，同时输出到 logcat。 */
object RunLog {
    @JvmField
    val lines = ArrayList<String>()
    @JvmField
    val fmt = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    @Synchronized
    fun add(msg: String) {
        val line = "${fmt.format(Date())} $msg"
        Log.i("RecordingIsland", msg)
        lines.add(line)
        // Adding the 81st line evicts the oldest.
        if (lines.size > 80) lines.removeAt(0)
    }
}
