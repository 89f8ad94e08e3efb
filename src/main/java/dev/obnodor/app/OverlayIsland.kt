/*
 * Manages a floating capsule view added through WindowManager, holding the view, its timer text
 * and the start time as shared state. While the view exists, a main-thread tick redraws the
 * elapsed time every second using fmt. hide stops the tick, fades the view out and removes it.
 */
package dev.obnodor.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 悬浮窗胶囊 —— 通过 WindowManager 添加的 view, 展开时每秒刷新录制时长。
 * fail-soft: 移除 view 的异常只记日志。
 */
object OverlayIsland {
    private var view: LinearLayout? = null
    // 显示录制时长的文本, 由 tick 每秒刷新
    private var timerText: TextView? = null
    // 录制开始时刻(SystemClock.elapsedRealtime ms), tick 据此计算时长
    private var startElapsed: Long = 0L
    private var wm: WindowManager? = null
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // hide sets view to null, so an already-queued tick exits here and does not repost.
            if (view == null) return
            timerText?.text = fmt(SystemClock.elapsedRealtime() - startElapsed)
            handler.postDelayed(this, 1000)
        }
    }

    fun hide() {
        handler.removeCallbacks(tick)
        // Calling hide twice is harmless: the second call only removes callbacks and returns.
        val v = view ?: return
        view = null
        timerText = null
        try {
            // Fades out over 150 ms before removing the view; if starting the animation throws,
            // the view is removed immediately instead.
            v.animate().alpha(0f).setDuration(150).withEndAction {
                try { wm?.removeView(v) } catch (t: Throwable) { Log.w("OverlayIsland", "removeView failed", t) }
            }.start()
        } catch (t: Throwable) {
            try { wm?.removeView(v) } catch (_: Throwable) {}
        }
        Log.i("OverlayIsland", "overlay hidden")
    }

    fun fmt(ms: Long): String {
        // Negative input is clamped to 0. For example, 3725000 ms gives total = 3725, h = 1, m =
        // 2, s = 5, so the result is "01:02:05"; 65000 ms gives "01:05".
        val total = (ms / 1000).coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%02d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }
}
