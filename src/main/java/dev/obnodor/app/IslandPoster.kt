package dev.obnodor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.SystemClock

/**
 * 岛上的各种通知：
 *  - 实时模式：Live Update 计时通知（id 21061，IslandService 前台通知同 id），请求系统提升为芯片；
 *  - 完成态：「录制完成」+ 时长，停留 finish_seconds 秒，带「关闭」按钮；
 *  - 普通模式：按录制开始的墙钟时间走的计时通知；
 *  - 媒体模式：媒体样式通知，正文为已录时长。
 * 各模式都带「停止」按钮：交给 IslandService 的 ACTION_STOP。
 */
object IslandPoster {
    const val CHANNEL = "island_live_update"
    const val ID_LIVE = 21061
    private const val ID_FINISHED = 21062
    private const val ID_PLAIN = 21063
    private const val ID_MEDIA = 21064
    /** 测试岛自停秒数 */
    const val TEST_SECONDS = 10
    /** Android 16 的 Notification.EXTRA_REQUEST_PROMOTED_ONGOING */
    private const val EXTRA_REQUEST_PROMOTED = "android.requestPromotedOngoing"

    private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    fun ensureLiveChannel(ctx: Context) {
        val ch = NotificationChannel(CHANNEL, "录屏灵动岛", NotificationManager.IMPORTANCE_DEFAULT)
        ch.setSound(null, null)
        nm(ctx).createNotificationChannel(ch)
    }

    /** 系统是否允许发提升通知；没有这项能力的系统返回 null。 */
    fun canPostPromoted(ctx: Context): Boolean? = runCatching {
        NotificationManager::class.java.getMethod("canPostPromotedNotifications").invoke(nm(ctx)) as Boolean
    }.getOrNull()

    private fun builder(ctx: Context, title: String, text: String): Notification.Builder {
        ensureLiveChannel(ctx)
        return Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_record)
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
    }

    private fun stopAction(ctx: Context): Notification.Action {
        val stop = Intent(ctx, IslandService::class.java).setAction(IslandService.ACTION_STOP)
        val pi = PendingIntent.getForegroundService(ctx, 1, stop, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Action.Builder(null as Icon?, "停止", pi).build()
    }

    /** elapsedRealtime 的时刻换成墙钟时间，给 chronometer 用。 */
    private fun wallOf(baseElapsed: Long) = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - baseElapsed)

    /** 实时模式的计时通知：从 base 起走表，带「停止」。 */
    fun buildLiveNotification(ctx: Context, base: Long): Notification =
        builder(ctx, "屏幕录制中", "点「停止」结束录制")
            .setUsesChronometer(true)
            .setWhen(wallOf(base))
            .setShowWhen(true)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_STOPWATCH)
            .addAction(stopAction(ctx))
            .addExtras(Bundle().apply { putBoolean(EXTRA_REQUEST_PROMOTED, true) })
            .build()

    fun updateLive(ctx: Context, base: Long) = nm(ctx).notify(ID_LIVE, buildLiveNotification(ctx, base))

    fun cancelLive(ctx: Context) = nm(ctx).cancel(ID_LIVE)

    /**
     * 完成态：替下计时通知，停留 finish_seconds 秒；allow_dismiss 开时才可划掉；「关闭」发 DISMISS_ISLAND。
     */
    fun finishLive(
        ctx: Context,
        durMs: Long,
        title: String = "录制完成",
        text: String = "时长 ${OverlayIsland.fmt(durMs)}",
    ) {
        val prefs = ctx.getSharedPreferences("island_prefs", Context.MODE_PRIVATE)
        val dismiss = Intent("dev.obnodor.app.action.DISMISS_ISLAND").setPackage(ctx.packageName)
        val pi = PendingIntent.getBroadcast(ctx, 2, dismiss, PendingIntent.FLAG_IMMUTABLE)
        val n = builder(ctx, title, text)
            .setOngoing(!prefs.getBoolean("allow_dismiss", false))
            .setTimeoutAfter(prefs.getInt("finish_seconds", 20) * 1000L)
            .addAction(Notification.Action.Builder(null as Icon?, "关闭", pi).build())
            .addExtras(Bundle().apply { putBoolean(EXTRA_REQUEST_PROMOTED, true) })
            .build()
        cancelLive(ctx)
        nm(ctx).notify(ID_FINISHED, n)
    }

    fun cancelFinished(ctx: Context) = nm(ctx).cancel(ID_FINISHED)

    /** 普通模式：从录制开始的墙钟时间 startWall 走表。 */
    fun start(ctx: Context, startWall: Long) = update(ctx, startWall)

    fun update(ctx: Context, startWall: Long) = nm(ctx).notify(
        ID_PLAIN,
        builder(ctx, "屏幕录制中", "正在录制").setUsesChronometer(true).setWhen(startWall).setShowWhen(true)
            .setOngoing(true).addAction(stopAction(ctx)).build()
    )

    fun cancel(ctx: Context) = nm(ctx).cancel(ID_PLAIN)

    /** 媒体模式：媒体样式通知，正文是从 startElapsed 起的已录时长。 */
    fun startMedia(ctx: Context, startElapsed: Long) = updateMedia(ctx, startElapsed)

    fun updateMedia(ctx: Context, startElapsed: Long) = nm(ctx).notify(
        ID_MEDIA,
        builder(ctx, "屏幕录制中", OverlayIsland.fmt(SystemClock.elapsedRealtime() - startElapsed))
            .setStyle(Notification.MediaStyle().setShowActionsInCompactView(0))
            .setOngoing(true).addAction(stopAction(ctx)).build()
    )

    fun cancelMedia(ctx: Context) = nm(ctx).cancel(ID_MEDIA)

    /** 主页「测试」：经 IslandService 发一条实时岛，TEST_SECONDS 秒后自停。 */
    fun postTestLive(ctx: Context) = IslandService.start(ctx, SystemClock.elapsedRealtime(), TEST_SECONDS)
}
