/*
 * Decides whether the system screen recorder is currently recording, using Shizuku-backed checks.
 * projectionActive first gates on the recorder process being listed, then asks its content
 * provider, and falls back to a dumpsys media_projection scan. The last result, its time and raw
 * text are kept in volatile fields for debugging. stillRecording wraps this and uses the dumpsys
 * scan when projectionActive has no answer.
 */
package dev.obnodor.app

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.util.Log

/**
 * 探针: 判断官方录屏(com.miui.screenrecorder)是否正在录制。
 *
 * 先看进程是否活着, 再查 provider(is_screen_recorder_running), provider 不为 true 时用
 * dumpsys media_projection 交叉验证。需要 Shizuku 可用且已授权。
 */
object RecorderProbe {

    // --- 探针 state ---
    @Volatile var lastProjNull: Int = -1   // -1=未探过
    @Volatile var lastPid: Int = -1         // -1=未探过
    @Volatile var lastNotif: Int = -1       // -1=未探过
    /** 末次探测出的「录制中」, null=没探过 */
    @Volatile var lastRecording: Boolean? = null
    /** 末次探测时刻(ms) */
    @Volatile var lastTime: Long = 0L
    /** 末次探测原始结果, 调试用: "provider=true pid=alive" / "pid=none(local)" 等 */
    @Volatile var lastRaw: String = ""
    /** 末次 dumpsys media_projection 输出, 调试用 */
    @Volatile var lastProjectionDump: String = ""

    /**
     * 录制 active 判定:
     *   Step 1 进程守门: runningAppProcesses 里找不到 com.miui.screenrecorder → false;
     *          列表为 null 或查询异常时按 alive 放行。
     *   Step 2 信号链:
     *     - provider=true → true
     *     - provider=false → dumpsys 交叉验证
     *     - provider 异常/无回包 → dumpsys 兜底
     * 没有 Shizuku 或未授权时返回 null。
     */
    fun projectionActive(ctx: Context): Boolean? {
        // Returns null when Shizuku is unavailable or not granted, leaving the last* fields
        // untouched.
        if (!ShizukuHelper.available || !ShizukuHelper.granted) return null   // 没 Shizuku 不乱判活
        // Timestamp is recorded before any early return, so it marks every probe that passed the
        // Shizuku check.
        lastTime = System.currentTimeMillis()
        // Step 1: 进程守门. 找不到 → 官方没在录, 返 false.
        val alive = try {
            val am = ctx.getSystemService(ActivityManager::class.java)
            // Uses a substring match, so process names that extend the package name with a suffix
            // also count as alive.
            am.runningAppProcesses?.any {
                it.processName.contains("com.miui.screenrecorder")
            } ?: true   // null 时默认 alive 放行, 由后续 dumpsys 再过滤
        } catch (t: Throwable) { true }   // 异常放行
        // pid is only "alive" or empty; it is used solely for the gate below and for the lastRaw
        // text.
        val pid = if (alive) "alive" else ""
        // 官方进程都没了, 不可能还录着
        if (pid.isEmpty()) {
            lastRecording = false
            lastRaw = "pid=none(local)"
            return false
        }
        // Step 2: provider 查询, 异常或无回包时为 null
        val r = try {
            // A null Bundle makes r null, while a Bundle without the key yields false; the two
            // cases take different branches below.
            ctx.contentResolver.call(Uri.parse("content://screenrecorder"), "is_screen_recorder_running", null, null)
                ?.getBoolean("is_screen_recorder_running", false)
        } catch (t: Throwable) { null }
        return when {
            // provider=true = 录制中
            r == true -> {
                lastRecording = true
                lastRaw = "provider=true pid=$pid"
                Log.d("ObnoDor", "projectionActive=true (provider)")
                true
            }
            // provider 异常 = null, 兜底 dumpsys
            r == null -> {
                // lastRaw is not set in this branch, so it keeps the raw dumpsys output that
                // dumpsysActive just stored.
                val dump = dumpsysActive()
                lastRecording = dump
                Log.d("ObnoDor", "projectionActive=$dump (dumpsys)")
                dump
            }
            // provider=false → dumpsys 交叉验证
            else -> {
                val dump = dumpsysActive()
                lastRecording = dump
                // Overwrites the raw dumpsys text stored by dumpsysActive with a summary line.
                lastRaw = "provider=false dumpsys=$dump"
                Log.d("ObnoDor", "projectionActive=$dump (provider=false, dumpsys 交叉验证)")
                dump
            }
        }
    }

    /** 通过 Shizuku 执行 dumpsys media_projection 并 grep:
     *  输出含 com.miui.screenrecorder 且不含 mProjectionGrant=null 即视为录制中. */
    fun dumpsysActive(): Boolean {
        // Uses the second element of exec's result as the text; head -20 caps the scan at the
        // first 20 matching lines.
        val out = ShizukuHelper.exec("sh", "-c",
            "dumpsys media_projection 2>/dev/null | grep -E 'com.miui.screenrecorder|MediaProjection|mProjectionGrant' | head -20").second
        lastRaw = out
        lastProjectionDump = out
        // Both conditions must hold: the recorder package appears in the output and no
        // mProjectionGrant=null entry is present.
        return out.contains("com.miui.screenrecorder") && !out.contains("mProjectionGrant=null")
    }

    /** 官方录制是否仍活: projectionActive 无结果时用 dumpsys 兜底. */
    fun stillRecording(ctx: Context): Boolean = projectionActive(ctx) ?: dumpsysActive()
}
