/*
 * Asks the given FocusRequester for focus, callable only from a coroutine.
 */
package dev.obnodor.app

import androidx.compose.ui.focus.FocusRequester

/** 请求初始焦点。 */
suspend fun requestInitialFocus(focus: FocusRequester) {
    focus.requestFocus()
}
