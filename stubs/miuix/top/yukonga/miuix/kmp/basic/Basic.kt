/*
 * Stand-in for the miuix UI library (top.yukonga.miuix.kmp), which no registry here serves: a small
 * replacement over Compose foundation with only the members that the app calls.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.clickable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.LocalContentColor
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
) {
    val c = if (color != Color.Unspecified) color else LocalContentColor.current
    BasicText(text, modifier, TextStyle(color = c, fontSize = fontSize, fontWeight = fontWeight, textAlign = textAlign ?: TextAlign.Unspecified))
}

class ButtonColors(val color: Color, val disabledColor: Color, val contentColor: Color)

object ButtonDefaults {
    @Composable
    fun buttonColors() = MiuixTheme.colorScheme.let { ButtonColors(it.secondary, it.secondary.copy(alpha = 0.5f), it.onSurface) }

    @Composable
    fun buttonColorsPrimary() = MiuixTheme.colorScheme.let { ButtonColors(it.primary, it.primary.copy(alpha = 0.5f), it.onPrimary) }
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (enabled) colors.color else colors.disabledColor)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides colors.contentColor) { content() }
    }
}

@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
) {
    Button(onClick, modifier, enabled, colors) { Text(text) }
}

@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier.clickable(role = Role.Button, onClick = onClick), contentAlignment = Alignment.Center) { content() }
}

/** progress 为 null 时不定进度：整条以半透明主色显示。 */
@Composable
fun LinearProgressIndicator(progress: Float?, modifier: Modifier = Modifier) {
    val primary = MiuixTheme.colorScheme.primary
    Box(modifier.height(6.dp).clip(CircleShape).background(MiuixTheme.colorScheme.secondary)) {
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(progress?.coerceIn(0f, 1f) ?: 1f)
                .background(if (progress == null) primary.copy(alpha = 0.4f) else primary)
        )
    }
}

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(MiuixTheme.colorScheme.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * The thumb jumps to either end with no animation, unlike the miuix Switch, which slides it.
 */
@Composable
fun Switch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) {
    val colors = MiuixTheme.colorScheme
    val toggle = if (onCheckedChange == null) Modifier else Modifier.toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange)
    Box(
        modifier.size(48.dp, 28.dp).clip(CircleShape).background(if (checked) colors.primary else colors.secondary)
            .then(toggle).padding(4.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.size(20.dp).clip(CircleShape).background(Color.White))
    }
}
