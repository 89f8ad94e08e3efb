/*
 * Handles the island's button broadcasts. A dismiss action only hides the island. Any other action
 * is passed to the running listener service's forceStop. When that service is absent, it is
 * stopped through Shizuku or through broadcasts plus a launch of the recorder app.
 */
package dev.obnodor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 接收岛上「停止」/「关闭」按钮的点击。
 *
 * 监听服务在运行时交给 [RecordingListenerService.forceStop]；否则走回退链：
 *  1) 有 Shizuku 且已授权：经 Shizuku 停止录屏，失败再走 2)；
 *  2) 发送停录广播并拉起录屏应用（拉起本身不等于停止）。
 */
class RecordingStopReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("RecordingIsland", "stop requested: ${intent.action}")
        // 岛上「关闭」→ 收起岛并停止服务，不再停录屏
        if (intent.action == "dev.obnodor.app.action.DISMISS_ISLAND") {
            IslandPoster.cancelLive(context)
            IslandPoster.cancelFinished(context)
            IslandService.stop(context)
            return
        }
        val svc = RecordingListenerService.instance
        // forceStop does its own island updates and background work, so the receiver returns at
        // once.
        if (svc != null) { svc.forceStop(); return }

        // 监听服务不在时的备用停止通道，先收起岛
        IslandService.stop(context)
        IslandPoster.cancelLive(context)

        if (ShizukuHelper.available && ShizukuHelper.granted) {
            // goAsync keeps the broadcast alive while Shizuku runs on the worker thread, and the
            // finally block releases it on every path.
            val pending = goAsync()
            Thread {
                try {
                    // Only a thrown exception leads to the fallback; whatever the call returns is
                    // just logged.
                    val r = ShizukuHelper.stopScreenRecording(context)
                    Log.i("RecordingIsland", "shizuku stop result: $r")
                } catch (t: Throwable) {
                    Log.w("RecordingIsland", "shizuku stop failed, fallback", t)
                    runCatching { fallbackStop(context) }
                } finally { pending.finish() }
            }.start()
        } else {
            fallbackStop(context)
        }
    }

    /** 发送已知的停录广播，并拉起录屏应用（拉起本身不等于停止）。 */
    fun fallbackStop(context: Context) {
        // Each broadcast is limited to the recorder package, and one failed send does not stop the
        // rest.
        for (action in STOP_BROADCASTS) {
            try {
                context.sendBroadcast(Intent(action).setPackage(RECORDER_PKG))
                Log.i("RecordingIsland", "sent broadcast $action")
            } catch (t: Throwable) {
                Log.w("RecordingIsland", "send $action failed", t)
            }
        }
        try {
            // A null launch intent means nothing is started; NEW_TASK is required when starting an
            // activity from a non-activity context.
            context.packageManager.getLaunchIntentForPackage(RECORDER_PKG)?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(it)
            }
        } catch (t: Throwable) { Log.w("RecordingIsland", "launch recorder failed", t) }
    }

    companion object {
        const val RECORDER_PKG = "com.miui.screenrecorder"
        @JvmField
        val STOP_BROADCASTS = listOf(
            "com.miui.screenrecorder.intent.action.STOP",
            "com.miui.screenrecorder.action.STOP",
            "miui.intent.action.SCREEN_RECORDER_STOP"
        )
    }
}
