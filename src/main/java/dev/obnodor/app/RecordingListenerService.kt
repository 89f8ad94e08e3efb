/*
 * Tracks a screen recording from other apps' notifications and from a periodic MediaProjection
 * probe, and raises, updates or ends the island to match. Every start funnels into startIfNeeded
 * and every automatic end into finish, while forceStop and stopRealRecording are reached from
 * outside through the static instance. The flags active, userStopped and lastProjectionActive are
 * shared by the notification callbacks, the watchdog and the tick. Probes run on worker threads
 * and post their results back to the main-looper handler before they touch that state. Ended
 * phrases are always checked before active phrases, so a notification matching both counts as an
 * end.
 */
package dev.obnodor.app

import android.app.Notification
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * 识别小米屏幕录制的开始与结束，并据此上岛 / 收岛：
 *  - 标题/正文命中「正在录屏」短语         → 开始计时、上岛
 *  - 命中「录制完成 / 已停止」短语          → 停表、切「录制完成」
 *  - 正在录屏通知被移除（备用）             → 同上
 *  - 看门狗周期探测 MediaProjection 是否活跃，补上岛或在 活跃→不活跃 的边沿收岛
 */
class RecordingListenerService : NotificationListenerService() {

    /**
     * This main-looper handler carries the watchdog, the tick and every posted probe result, so
     * onDestroy can drop all of them with one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from startIfNeeded until finish or forceStop; it keeps both from running twice and
     * stops the tick loop.
     */
    private var active = false
    private var startWall = 0L
    /**
     * startWall is the wall-clock start used only by the plain mode; startElapsed is the monotonic
     * start passed to the clock and to the live and media modes.
     */
    private var startElapsed = 0L
    // forceStop 后置位：期间看门狗与连接时探测不再上岛；
    // 收到开始/结束通知或探测到投屏会话不活跃时清除。
    @Volatile private var userStopped = false
    // 上一次探测到的投屏会话是否活跃；看门狗据此在 活跃→不活跃 的边沿收岛。
    private var lastProjectionActive = false

    // 上岛时从偏好读取的展示模式
    private var liveMode = true
    /**
     * Read only when liveMode is false, so live mode wins when both preferences are on.
     */
    private var mediaMode = false
    /**
     * Set while a watchdog probe thread is in flight, so a slow probe cannot pile up more threads;
     * it is cleared in the posted result.
     */
    private var probeBusy = false

    // 收到结束通知时置位，收到开始通知时清除
    @Volatile private var locked = false

    private val RECORDER_PKG = "com.miui.screenrecorder"
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only while it still points at this object, so
         * the stop receiver can reach the running service.
         */
        @Volatile var instance: RecordingListenerService? = null
        private set

        private val STOP_LABEL_RE = Regex("停止|结束|Stop", RegexOption.IGNORE_CASE)
        // 暂停/继续类动作：停止录制时跳过
        private val PAUSE_RE = Regex("暂停|Pause|继续|Resume", RegexOption.IGNORE_CASE)
        // 已知的录屏停止广播 action
        private val STOP_BROADCASTS = listOf(
            "com.miui.screenrecorder.intent.action.STOP",
            "com.miui.screenrecorder.action.STOP",
            "miui.intent.action.SCREEN_RECORDER_STOP"
        )

        private val ACTIVE_RE = Regex(
            "正在录屏|正在录制|录制中|录屏中",
            RegexOption.IGNORE_CASE
        )
        /**
         * isEnded runs before isActive in onNotificationPosted and again inside isActive, so these
         * phrases override the active ones.
         */
        private val ENDED_RE = Regex(
            "已保存|保存成功|点击查看|已结束|已停止|录制完成",
            RegexOption.IGNORE_CASE
        )
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        // 看门狗与计时不再为已销毁的服务运行
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        RunLog.add("监听服务已连接")
        // 看门狗：周期探测 MediaProjection 是否活跃
        handler.removeCallbacks(watchdog)
        // The removeCallbacks just above keeps a reconnect from running two watchdog loops side by
        // side.
        handler.post(watchdog)
        // 一次性补偿：若连接时录屏已在进行，补上岛
        Thread {
            // s is a nullable Boolean: only a definite true can raise the island, and a failed
            // probe (null) does nothing.
            val s = RecorderProbe.projectionActive(this)
            handler.post {
                if (s == true && !active && !userStopped) {
                    RunLog.add("连接时探测到正在录屏 → 补上岛")
                    startIfNeeded()
                }
            }
        }.start()
    }

    // 探测失败(null)不当「未录屏」，避免查询抖动造成误停表
    private val watchdog = object : Runnable {
        override fun run() {
            // If the previous probe has not returned yet, this round skips probing but still
            // reschedules itself.
            if (!probeBusy) {
                probeBusy = true
                Thread {
                    val rec = RecorderProbe.projectionActive(this@RecordingListenerService)
                    handler.post {
                        probeBusy = false
                        when (rec) {
                            // After forceStop a projection that is still active does not raise the
                            // island again until userStopped is cleared.
                            true -> if (!active && !userStopped) {
                                RunLog.add("巡检：MediaProjection 活跃 → 上岛")
                                startIfNeeded()
                            }
                            // Finishing also needs the previous definite probe to have been true,
                            // so a false probe while the island was raised only by a notification
                            // does not end it; any false result clears userStopped.
                            false -> {
                                // 从活跃到不活跃的边沿收岛
                                if (active && lastProjectionActive) {
                                    RunLog.add("巡检：MediaProjection 已结束 → 收岛")
                                    finish()
                                }
                                userStopped = false
                            }
                            null -> { /* 探测失败，不改状态 */ }
                        }
                        // Skipping null keeps one failed query from either creating or hiding an
                        // active-to-inactive edge.
                        if (rec != null) lastProjectionActive = rec
                    }
                }.start()
            }
            // 已上岛或上次探测活跃 → 3s 一次；否则 45s 一次
            handler.postDelayed(this, if (active || lastProjectionActive) 3000L else 45_000L)
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // The app's own notifications are ignored so the island's own text is never read back as a
        // recording start or end.
        if (sbn.packageName == packageName) return
        val title = titleOf(sbn)
        val text = textOf(sbn)

        if (isEnded(title, text)) {
            // 偏好开启时拦截录屏应用的结束通知
            if (sbn.packageName == RECORDER_PKG &&
                getSharedPreferences("island_prefs", MODE_PRIVATE).getBoolean("block_finish_notif", false)) {
                try {
                    cancelNotification(sbn.key)
                    RunLog.add("已拦截系统结束通知: $title")
                } catch (t: Throwable) {
                    RunLog.add("拦截结束通知失败: ${t.javaClass.simpleName}")
                }
            }
            // 未在计时则忽略结束通知
            if (!active) {
                RunLog.add("收到结束通知（当前未计时，忽略）: $title")
                return
            }
            RunLog.add("收到结束通知: $title | $text")
            // Clearing userStopped here lets the next recording raise the island again after an
            // earlier forceStop.
            userStopped = false
            locked = true
            finish()
            return
        }

        if (isActive(title, text)) {
            // Cached even if already timing, so stopRealRecording tries this notification's
            // actions first.
            activeSbn = sbn
            RunLog.add("收到开始通知: $title | $text")
            locked = false
            userStopped = false
            startIfNeeded()
        }
    }

    // 正在录屏通知被移除：延迟 800ms 复查活跃通知列表，
    // 确认已没有正在录屏通知后才收岛。
    override fun onNotificationRemoved(
        sbn: StatusBarNotification,
        rankingMap: RankingMap
    ) {
        if (sbn.packageName == packageName) return
        // Only the removal of a notification matching the active phrases while timing matters;
        // every other removal is ignored.
        if (active && isActive(titleOf(sbn), textOf(sbn))) {
            // The 800 ms delay gives a replacement notification time to appear; if any active
            // notification still matches afterwards, the island stays.
            handler.postDelayed({
                if (!active) return@postDelayed            // 已由其它路径收岛
                var stillActive = false
                try {
                    for (n in activeNotifications) {
                        if (isActive(titleOf(n), textOf(n))) { stillActive = true; break }
                    }
                } catch (e: Throwable) { }                  // getActiveNotifications 可能失败
                if (!stillActive) {
                    finish()
                }
            }, 800)
        }
    }

    // 最近一次开始通知，stopRealRecording 优先尝试它的动作
    @Volatile private var activeSbn: StatusBarNotification? = null

    /** 开始：计时 + 上岛。幂等：同一次录制只上岛一次。 */
    private fun startIfNeeded() {
        // userStopped blocks every start path until a start or end notification or a false probe
        // clears it.
        if (active || userStopped) return
        active = true
        startWall = System.currentTimeMillis()
        startElapsed = SystemClock.elapsedRealtime()

        IslandClock.start(startElapsed)
        val prefs = getSharedPreferences("island_prefs", MODE_PRIVATE)
        liveMode = prefs.getBoolean("live_mode", true)
        mediaMode = prefs.getBoolean("media_mode", false)
        IslandPoster.cancelFinished(this)
        // Precedence is live, then media, then plain; for example live_mode false with media_mode
        // true calls startMedia with startElapsed.
        if (liveMode) {
            IslandService.start(this, startElapsed)
            if (!IslandService.isRunning) {
                // 服务未运行时由本进程直接更新一次
                IslandPoster.updateLive(this, startElapsed)
            }
        } else if (mediaMode) {
            IslandPoster.startMedia(this, startElapsed)
        } else {
            IslandPoster.start(this, startWall)
        }
        // tick reposts itself every second until active turns false.
        handler.post(tick)
        RunLog.add("上岛开始：liveMode=$liveMode serviceRunning=${IslandService.isRunning}")
    }

    /** 结束：停表、收起计时岛，实时模式下切「录制完成」。 */
    private fun finish() {
        if (!active) return
        active = false
        val dur = IslandClock.elapsedMs()         // 先取结束时的时长
        IslandClock.stop()
        handler.removeCallbacks(tick)
        IslandPoster.cancel(this)
        IslandPoster.cancelMedia(this)
        IslandPoster.cancelFinished(this)
        // In live mode the service keeps its notification on stop, since finishLive is then called
        // to show the completed state.
        IslandService.keepNotificationOnDestroy = liveMode
        IslandService.stop(this)
        if (liveMode) {
            IslandPoster.finishLive(this, dur)
        } else {
            IslandPoster.cancelLive(this)
        }
        activeSbn = null                          // 本轮结束，清缓存
        // Integer division truncates, so 65,900 ms is logged as 65s.
        RunLog.add("录制结束 → 切「录制完成」 ${dur / 1000}s")
    }

    /**
     * 停止真正的录制。
     *
     * 依次发送录屏相关通知上的非暂停类动作，每发一个等 1.2s 探测投屏会话，
     * 一旦不再活跃即返回；都未奏效时，若 Shizuku 可用且已授权则经它停止录屏。
     *
     * 返回一行诊断串（供日志显示）。
     */
    @Suppress("DEPRECATION")
    fun stopRealRecording(): String {
        val sb = StringBuilder()

        val cands = ArrayList<StatusBarNotification>()
        // The cached start notification goes first, then each active notification whose key is not
        // already listed, so nothing is tried twice.
        activeSbn?.let { cands.add(it) }
        for (n in (activeNotifications ?: emptyArray())) {
            if (cands.none { it.key == n.key }) cands.add(n)
        }

        var tried = 0
        for (n in cands) {
            // A notification is skipped unless it comes from the recorder package or its text
            // matches the active phrases.
            if (n.packageName != RECORDER_PKG && !isActive(titleOf(n), textOf(n))) continue
            val actions = n.notification.actions ?: emptyArray()

            for (a in actions) {
                val label = a.title?.toString() ?: ""
                // An action without a title gets an empty label, is not skipped, and is logged as
                // ?.
                if (PAUSE_RE.containsMatchIn(label)) {
                    // 暂停 ≠ 停止，跳过
                    continue
                }
                // tried counts every action sent, including those whose send throws.
                tried++
                try {
                    a.actionIntent.send()
                    sb.append("send[").append(label.ifEmpty { "?" }).append("]=")
                    // The probe taken right after sending is only logged; the decision uses the
                    // second probe after 1.2 s, so each action blocks the calling thread at least
                    // that long.
                    sb.append(RecorderProbe.projectionActive(this)).append(' ')
                    Thread.sleep(1200)
                    // Only a definite false returns early, giving output such as "send[停止]=true
                    // →动作已停止"; true or null moves on to the next action.
                    if (RecorderProbe.projectionActive(this) == false) {
                        sb.append("→动作已停止"); return sb.toString()
                    }
                } catch (t: Throwable) {
                    sb.append("sendFail=").append(t.javaClass.simpleName).append(' ')
                }
            }
        }

        sb.append("actions=").append(tried).append(' ')
        // Shizuku is reached only when no action ended the session; without it the string ends
        // like "actions=2 shizuku未授权".
        if (ShizukuHelper.available && ShizukuHelper.granted) {
            sb.append("unified=").append(ShizukuHelper.stopScreenRecording(this))
        } else {
            sb.append("shizuku未授权")
        }
        return sb.toString()
    }

    /**
     * 用户主动停止录屏：立即停表收岛并显示「正在结束」，
     * 后台调用 stopRealRecording，约 3.5s 后复核是否仍在录制，再显示成功或失败。
     */
    fun forceStop() {
        // Duration is read before the clock stops, as in finish.
        val dur = IslandClock.elapsedMs()
        userStopped = true
        // active is cleared directly instead of calling finish, so the completed card is not
        // posted and activeSbn is kept for stopRealRecording.
        active = false
        IslandClock.stop()
        handler.removeCallbacks(tick)
        IslandPoster.cancel(this)
        IslandPoster.cancelMedia(this)
        // Unlike finish, the notification is kept whatever the mode.
        IslandService.keepNotificationOnDestroy = true
        IslandService.stop(this)
        if (liveMode) {
            IslandPoster.finishLive(
                this,
                dur,
                "正在结束录制…",
                "正在尝试停止系统录屏"
            )
        }
        // 实际停止可能耗时数秒，放到后台线程
        Thread {
            // stopRealRecording reads activeSbn and the active notification list from this worker
            // thread.
            val r = stopRealRecording()
            RunLog.add("停止结果：$r")
            // 给系统时间释放 MediaProjection
            Thread.sleep(3500)
            // The outcome is posted to the handler so the island is updated on the main looper.
            val stillRecording = RecorderProbe.stillRecording(this)
            handler.post {
                if (stillRecording) {
                    RunLog.add("停止失败：投屏会话仍在")
                    // Both outcomes call finishLive regardless of liveMode.
                    IslandPoster.finishLive(
                        this,
                        dur,
                        "停止失败",
                        "系统仍在录制，点通知里的「关闭」可收起"
                    )
                } else {
                    RunLog.add("停止成功：投屏会话已释放")
                    IslandPoster.finishLive(this, dur)
                }
            }
        }.start()
    }

    private val tick = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop; finish and forceStop also remove it
            // directly.
            if (!active) return
            if (liveMode) {
                // 服务不在时由本进程更新，服务在则交给服务
                if (!IslandService.isRunning) {
                    // Live updates pass IslandClock.base, not startElapsed.
                    IslandPoster.updateLive(this@RecordingListenerService, IslandClock.base)
                }
            } else if (mediaMode) {
                IslandPoster.updateMedia(this@RecordingListenerService, startElapsed)
            } else {
                IslandPoster.update(this@RecordingListenerService, startWall)
            }
            handler.postDelayed(this, 1000)
        }
    }

    // ---- 通知解析（标题+正文一起看） ----

    private fun titleOf(sbn: StatusBarNotification): String =
        sbn.notification.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()

    private fun textOf(sbn: StatusBarNotification): String =
        sbn.notification.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()

    /**
     * Example: title 正在录屏 with text 已保存 is not active, because the ended check runs first.
     */
    private fun isActive(title: String, text: String): Boolean {
        if (isEnded(title, text)) return false
        return ACTIVE_RE.containsMatchIn(title + text)
    }

    private fun isEnded(title: String, text: String): Boolean =
        ENDED_RE.containsMatchIn(title + text)

}
