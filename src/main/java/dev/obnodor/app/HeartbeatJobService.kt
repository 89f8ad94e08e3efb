package dev.obnodor.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService

/** 心跳：周期检查通知监听是否还连着，不在就请系统重新绑定。 */
class HeartbeatJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        if (RecordingListenerService.instance == null) {
            RunLog.add("心跳：监听未连接 → 请求重新绑定")
            runCatching { NotificationListenerService.requestRebind(ComponentName(this, RecordingListenerService::class.java)) }
                .onFailure { RunLog.add("心跳：重新绑定失败 ${it.javaClass.simpleName}") }
        } else {
            RunLog.add("心跳：监听在线")
        }
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = true

    companion object {
        private const val JOB_ID = 21060

        /** 登记周期任务；已登记则不重复。 */
        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java)
            if (js.getPendingJob(JOB_ID) != null) return
            js.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(ctx, HeartbeatJobService::class.java))
                    .setPeriodic(15 * 60 * 1000L)
                    .build()
            )
        }
    }
}
