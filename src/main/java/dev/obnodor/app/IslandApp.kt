package dev.obnodor.app

import android.app.Application
import java.io.File

/** 崩溃时把堆栈写进 files/crash.txt（下次启动主页显示），再交给原来的处理器。 */
class IslandApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { File(filesDir, "crash.txt").writeText(e.stackTraceToString()) }
            previous?.uncaughtException(t, e)
        }
    }
}
