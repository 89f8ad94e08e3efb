/*
 * Keeps a foreground service alive while a recording runs and drives the recording notification
 * from a single start time. Each start first takes the foreground slot with a placeholder. It then
 * swaps in the live notification from IslandPoster, falling back to a plain chronometer
 * notification if that fails. A main-thread tick refreshes the notification every second. The stop
 * action tears down the tick, the notifications and the overlay, and tells the recorder to stop.
 * The companion publishes isRunning and currentBase so other code can read the service state
 * without binding.
 */
package dev.obnodor.app

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * 前台 service: 承载录制中的 Live Update 灵动岛通知, 每秒刷新一次。
 *
 * 计时用 base = 录制开始时的 SystemClock.elapsedRealtime。
 * 收到 ACTION_STOP 时发 ACTION_STOP_RECORDING 广播, 关掉相关通知和悬浮窗并 stopSelf。
 *
 * startForeground 先用 promoted 通知, 失败就走 simple 兜底, 保证 startForeground 不整体崩溃。
 */
class IslandService : Service() {

    /**
     * Bound to the main looper, so the tick and the test auto-stop both run on the main thread
     * alongside the lifecycle callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Start time in SystemClock.elapsedRealtime milliseconds; handed to IslandPoster on every tick
     * and used to back-compute wall-clock time in the fallback.
     */
    private var base = 0L
    /**
     * Serves as the tick's loop guard and also makes ensureForeground a no-op once the service has
     * gone foreground.
     */
    private var running = false
    // 每秒刷新一次 Live Update 通知, running=false 时自行停止
    private val tick = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop, so clearing running stops refreshes even
            // if a callback is already queued.
            if (!running) return
            IslandPoster.updateLive(this@IslandService, base)
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before the action check, so even a stop request satisfies the
        // startForegroundService deadline before the service tears itself down.
        ensureForeground()
        if (intent?.action == ACTION_STOP) {
            Log.i(TAG, "stop requested from notification")
            stopEverything()
            return START_NOT_STICKY
        }
        // A missing extra or a null intent, as on a sticky restart, resets the base to now, so the
        // timer restarts from zero.
        base = intent?.getLongExtra(EXTRA_BASE, SystemClock.elapsedRealtime())
            ?: SystemClock.elapsedRealtime()
        // Zero or a negative value means no auto-stop is scheduled.
        val testSec = intent?.getIntExtra(EXTRA_TEST_SECONDS, 0) ?: 0
        startRunning()
        // 测试用: N 秒后自停释放灵动岛, 省得逐个目标 App 都得点停止键
        if (testSec > 0) {
            // For example, testSec = 30 posts stopEverything after 30000 ms.
            handler.postDelayed({ stopEverything() }, testSec * 1000L)
        }
        return START_STICKY
    }

    /**
     * 首进 service 时先用占位通知抢上 startForeground, 随后 startRunning 再换成 live 通知。
     * 收到 startForegroundService 必须尽快 startForeground, 否则超时崩溃。
     */
    private fun ensureForeground() {
        // Once running is true, later start commands skip the placeholder, so it never overwrites
        // a live notification that is already showing.
        if (running) return
        try {
            IslandPoster.ensureLiveChannel(this)
            // 与 live 通知使用同一个 id, 后续 startRunning 的 startForeground 把内容更新成 live。
            val placeholder = Notification.Builder(this, IslandPoster.CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_record)
                .setContentTitle("屏幕录制中")
                .setContentText("正在准备")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
            // Uses the same id as startRunning, so the later startForeground call replaces this
            // content instead of adding a second notification.
            startForeground(IslandPoster.ID_LIVE, placeholder)
            running = true
            // 占位通知也算 service 已启动, 同步置存活标志
            isRunning = true
        } catch (t: Throwable) {
            Log.w(TAG, "ensureForeground failed", t)
        }
    }

    private fun startRunning() {
        // Clears any pending tick and test auto-stop, so that a repeated start command cannot leave
        // two refresh loops running or be stopped by an earlier start's auto-stop.
        handler.removeCallbacksAndMessages(null)
        running = true
        // 存活标志: service 起来就置 true
        isRunning = true
        currentBase = base
        try {
            startForeground(IslandPoster.ID_LIVE, IslandPoster.buildLiveNotification(this, base))
        } catch (t: Throwable) {
            // promoted 通知失败时走 simple 兜底, 保证前台 service 起来不崩
            Log.w(TAG, "startForeground(promoted) failed, fallback to simple", t)
            try {
                IslandPoster.ensureLiveChannel(this)
                val simple = Notification.Builder(this, IslandPoster.CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_record)
                    .setContentTitle("屏幕录制中")
                    .setContentText("正在录制")
                    .setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - base))
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build()
                startForeground(IslandPoster.ID_LIVE, simple)
            } catch (t2: Throwable) {
                Log.w(TAG, "startForeground(simple) also failed", t2)
                // If both notifications fail, the service gives up: the tick is never started and
                // the service stops itself.
                running = false
                stopSelf()
                return
            }
        }
        // startForeground 成功后才启动每秒一次的 tick → IslandPoster.updateLive 刷新
        handler.removeCallbacks(tick)
        handler.post(tick)
        Log.i(TAG, "island service running")
    }

    private fun stopEverything() {
        // Clearing the flags first stops the tick and marks the service dead before the broadcast
        // and cleanup run.
        running = false
        // 存活标志: service 起来/停掉同步置
        isRunning = false
        currentBase = 0L
        handler.removeCallbacks(tick)
        // 发 ACTION_STOP_RECORDING 广播(限本包)通知停掉真正的录制
        try { sendBroadcast(Intent("dev.obnodor.app.action.STOP_RECORDING").setPackage(packageName)) }
        catch (t: Throwable) { Log.w(TAG, "stop broadcast failed", t) }
        // Live Update 进行中通知 + 配套媒体通知同时关, 避免残留
        IslandPoster.cancelLive(this)
        IslandPoster.cancelMedia(this)
        IslandPoster.cancel(this)
        // 悬浮窗胶囊一并收起
        OverlayIsland.hide()
        // STOP_FOREGROUND_REMOVE also removes the foreground notification; exceptions are
        // swallowed so stopSelf still runs.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        stopSelf()
    }

    override fun onDestroy() {
        running = false
        // 兜底复位: service 被杀/销毁时清存活标志
        isRunning = false
        currentBase = 0L
        handler.removeCallbacksAndMessages(null)
        // keepNotificationOnDestroy=true 时保留通知; 否则销毁时一并 cancel
        if (!keepNotificationOnDestroy) {
            try { IslandPoster.cancelLive(this) } catch (_: Throwable) {}
        }
        try { stopForeground(if (keepNotificationOnDestroy) STOP_FOREGROUND_DETACH else STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "IslandService"
        const val ACTION_STOP = "dev.obnodor.app.action.STOP_ISLAND"
        const val EXTRA_BASE = "extra_base"
        const val EXTRA_TEST_SECONDS = "extra_test_seconds"

        /** service 是否活着。 */
        @Volatile var isRunning: Boolean = false
            private set

        /** 当前录制的 base。0=没录。 */
        @Volatile var currentBase: Long = 0L
            private set

        /** 为 true 时 onDestroy 不主动 cancel Live Update 通知 */
        @Volatile var keepNotificationOnDestroy: Boolean = false

        /**
         * Exceptions from startForegroundService are logged and not rethrown, so a caller cannot
         * tell whether the start failed.
         */
        fun start(context: Context, baseElapsed: Long, testSeconds: Int = 0) {
            try {
                val i = Intent(context, IslandService::class.java)
                    .putExtra(EXTRA_BASE, baseElapsed)
                    .putExtra(EXTRA_TEST_SECONDS, testSeconds)
                context.startForegroundService(i)
            } catch (t: Throwable) {
                Log.w(TAG, "start service failed", t)
            }
        }

        /**
         * stopService leads to onDestroy, not stopEverything, so no stop broadcast is sent and the
         * overlay is not hidden.
         */
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, IslandService::class.java))
            } catch (t: Throwable) {
                Log.w(TAG, "stop service failed", t)
            }
        }
    }
}
