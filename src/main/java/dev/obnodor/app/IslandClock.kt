package dev.obnodor.app

import android.os.SystemClock

/** 录制计时：base = 录制开始时的 SystemClock.elapsedRealtime，0=没在录。 */
object IslandClock {
    @Volatile var base: Long = 0L
        private set

    fun start(baseElapsed: Long) { base = baseElapsed }

    fun stop() { base = 0L }

    /** 当前录制已进行的毫秒数，没在录时为 0。 */
    fun elapsedMs(): Long = if (base == 0L) 0L else SystemClock.elapsedRealtime() - base
}
