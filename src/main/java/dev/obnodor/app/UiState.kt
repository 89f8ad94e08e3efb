/*
 * Holds one immutable snapshot of what the screen shows: permission and service checks,
 * notification mode options, diagnostics, theme and self-update progress, with defaults for a
 * fresh start.
 */
package dev.obnodor.app

data class UiState(
    val listenerOk: Boolean = false,
    val shizukuOk: Boolean = false,
    val notifOk: Boolean = false,
    val keepAlive: Boolean = true,
    val promotedOk: Boolean = false,
    val liveMode: Boolean = true,
    val mediaMode: Boolean = false,
    val finishSeconds: Int = 20,
    val allowDismiss: Boolean = false,
    val diagVisible: Boolean = false,
    val diagText: String = "",
    val crashText: String? = null,
    val versionName: String = "",
    val captureText: String = "",
    val powerList: List<Any> = emptyList(),
    val themeMode: Int = 0,
    val darkUi: Boolean = false,
    val hideRecents: Boolean = false,        // 最近任务隐藏
    val blockFinishNotif: Boolean = false,   // 拦截结束通知
    // 自更新
    val updateVersion: String = "",
    val updateChangelog: List<String> = emptyList(),
    val updateSizeText: String = "",
    val updateDownloading: Boolean = false,
    val updateProgress: Int  = -1,
    val updateError: String  = "",
) {
    /**
     * True only when all four checks hold, so keepAlive false alone makes it false; being a getter
     * outside the constructor, it is recomputed on each read and left out of equals and copy.
     */
    val allReady get() = listenerOk && shizukuOk && notifOk && keepAlive
}
