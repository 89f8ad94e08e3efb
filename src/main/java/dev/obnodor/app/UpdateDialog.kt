/*
 * Shows a bottom-anchored modal card offering an app update whenever the UI state carries a
 * non-blank update version, and sends every user choice back through UiActions. Tapping outside,
 * the close button and the dialog's own dismiss request all call onDismissUpdate, while the two
 * bottom buttons call onSkipUpdate and onStartUpdate. The card reads version, size, changelog,
 * progress and error fields from UiState and renders only the sections whose fields are filled.
 * The caller drives the whole flow by changing that state, since the composable keeps nothing
 * itself beyond interaction sources and scroll position.
 */
package dev.obnodor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.LinearProgressIndicator
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
internal fun UpdateDialog(state: UiState, actions: UiActions) {
  // A blank updateVersion composes nothing, not even the Dialog, so clearing that field is what
  // removes the dialog from screen.
  if (state.updateVersion.isBlank()) return
  // usePlatformDefaultWidth = false lets the content span the whole window, so the scrim drawn
  // below can cover the screen instead of a platform-sized dialog area.
  Dialog(
    onDismissRequest = { actions.onDismissUpdate() },
    properties = DialogProperties(
      usePlatformDefaultWidth = false,
      decorFitsSystemWindows = false,
    ),
  ) {
    // The full-size box is the scrim: a 42% black overlay whose tap dismisses, with indication =
    // null so no ripple spreads across the screen, and BottomCenter alignment pins the card to the
    // bottom edge.
    val scrimInteraction = remember { MutableInteractionSource() }
    BoxWithConstraints(
      modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.42f))
        .clickable(
          interactionSource = scrimInteraction,
          indication = null,
          onClick = { actions.onDismissUpdate() },
        ),
      contentAlignment = Alignment.BottomCenter,
    ) {
      val cardInteraction = remember { MutableInteractionSource() }
      // The card is inset 16dp at the sides and 28dp from the bottom; in dark UI its background is
      // a fixed color rather than the theme surface.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .padding(start = 16.dp, end = 16.dp, bottom = 28.dp)
          .clip(RoundedCornerShape(32.dp))
          .background(if (state.darkUi) Color(0xFF262626) else MiuixTheme.colorScheme.surface)
          // Swallows taps on the card so they don't reach the scrim and dismiss the dialog.
          .clickable(
            interactionSource = cardInteraction,
            indication = null,
            onClick = {},
          ),
        contentAlignment = Alignment.TopStart,
      ) {
        Column(
          modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 18.dp, end = 20.dp, bottom = 20.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          Row(
            verticalAlignment = Alignment.Top,
          ) {
            // weight(1f) gives the title column all width left after the 32dp close button, so a
            // long version string wraps instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
              Text(
                text = "发现新版本 ${state.updateVersion}",
                color = MiuixTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
              )
              Spacer(Modifier.height(4.dp))
              // The subtitle always holds the current version, and adds a separator and the size
              // text only when updateSizeText is non-blank; versionName "1.2" with size "8 MB"
              // yields the version part, " · " and "8 MB", while a blank size yields the version
              // part alone.
              val sub = buildString {
                append("当前 ${state.versionName}")
                state.updateSizeText.takeIf { it.isNotBlank() }?.let {
                  append(" · ")
                  append(it)
                }
              }
              Text(
                text = sub,
                color = MiuixTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = MiuixTheme.textStyles.body2.fontSize,
              )
            }
            IconButton(
              onClick = { actions.onDismissUpdate() },
              modifier = Modifier.size(32.dp).clip(CircleShape).background(MiuixTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
            ) {
              Text(text = "关闭", color = MiuixTheme.colorScheme.onSurface, fontSize = 10.sp)
            }
          }
          // An empty changelog skips the section, spacer included; heightIn caps it at 240dp and
          // verticalScroll lets longer lists scroll inside the card instead of stretching it.
          if (state.updateChangelog.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Column(
              modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 240.dp)
                .verticalScroll(rememberScrollState()),
              verticalArrangement = Arrangement.spacedBy(6.dp),
              horizontalAlignment = Alignment.Start,
            ) {
              // Each entry is its own row with the bullet in a separate Text, so wrapped lines
              // stay indented 6dp past the bullet.
              state.updateChangelog.forEach { line ->
                Row(
                  modifier = Modifier.fillMaxWidth(),
                  horizontalArrangement = Arrangement.Start,
                  verticalAlignment = Alignment.Top,
                ) {
                  Text(
                    text = "·",
                    color = MiuixTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = MiuixTheme.textStyles.body2.fontSize,
                  )
                  Text(
                    text = line,
                    modifier = Modifier.padding(start = 6.dp),
                    color = MiuixTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                    fontSize = MiuixTheme.textStyles.body2.fontSize,
                  )
                }
              }
            }
          }
          // The progress area shows while downloading or whenever updateProgress is non-negative,
          // so a known percentage stays visible even after the downloading flag clears; a negative
          // value means no percentage is known.
          if (state.updateDownloading || state.updateProgress >= 0) {
            Spacer(Modifier.height(14.dp))
            // updateProgress is taken as a 0–100 percentage and scaled to a fraction, so 45
            // becomes 0.45f; a negative value becomes null, giving an indeterminate bar and the
            // label variant without a number.
            val frac = if (state.updateProgress < 0) null else state.updateProgress / 100f
            LinearProgressIndicator(
              progress = frac, // null when indeterminate
              modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            val progressLabel = if (state.updateProgress < 0) {
              "正在下载…"
            } else {
              "正在下载 ${state.updateProgress}%"
            }
            Text(
              text = progressLabel,
              color = MiuixTheme.colorScheme.onSurface.copy(alpha = 0.7f),
              fontSize = MiuixTheme.textStyles.body2.fontSize,
            )
          }
          // The error line appears only for non-blank text, in the theme's error color, below any
          // progress area.
          if (state.updateError.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
              text = state.updateError,
              color = MiuixTheme.colorScheme.error,
              fontSize = MiuixTheme.textStyles.body2.fontSize,
            )
          }
          Spacer(Modifier.height(16.dp))
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Both buttons are disabled while downloading, so neither a second start nor a skip
            // can fire mid-download; weights 1 and 1.35 split the width left after the 10dp gap
            // about 42.6% to 57.4%, making the start button wider.
            TextButton(
              text = "不再提醒",
              onClick = { actions.onSkipUpdate() },
              modifier = Modifier.weight(1f),
              enabled = !state.updateDownloading,
            )
            Button(
              onClick = { actions.onStartUpdate() },
              modifier = Modifier.weight(1.35f),
              enabled = !state.updateDownloading,
              colors = ButtonDefaults.buttonColorsPrimary(),
            ) {
              // fillMaxWidth with centered alignment centers the label across the whole button,
              // and the label switches to its in-progress wording while downloading.
              Text(
                text = if (state.updateDownloading) "下载中…" else "立即下载",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
              )
            }
          }
        }
      }
    }
  }
}
