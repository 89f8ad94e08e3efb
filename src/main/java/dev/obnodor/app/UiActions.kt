package dev.obnodor.app

/** 具名回调集合 */
data class UiActions(
    val onTestIsland: () -> Unit,
    val onReauthorize: () -> Unit,
    val onOpenListener: () -> Unit,
    val onOpenNotif: () -> Unit,
    val onShizuku: () -> Unit,
    val onToggleLive: (Boolean) -> Unit,
    val onToggleMedia: (Boolean) -> Unit,
    val onToggleDismiss: (Boolean) -> Unit,
    val onPickFinishSeconds: (Int) -> Unit,
    val onCustomFinish: () -> Unit,
    val onAutostart: () -> Unit,
    val onPower: () -> Unit,
    val onToggleDiag: () -> Unit,
    val onCapture: () -> Unit,
    val onExportApk: () -> Unit,
    val onClearCrash: () -> Unit,
    val onOpenAuthor: () -> Unit,
    val onCapturePower: () -> Unit,
    val onPickPower: (Int) -> Unit,
    val onThemeMode: (Int) -> Unit,
    val onCheckUpdate: () -> Unit,
    val onStartUpdate: () -> Unit,
    val onSkipUpdate: () -> Unit,
    val onDismissUpdate: () -> Unit,
    val onLockHint: () -> Unit,
    /** 隐藏近期任务 开关 */
    val onToggleHideRecents: (Boolean) -> Unit,
    /** 屏蔽录制结束推送 开关 */
    val onToggleBlockFinishNotif: (Boolean) -> Unit,
)
