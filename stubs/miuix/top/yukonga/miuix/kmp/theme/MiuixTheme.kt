/*
 * Stand-in for the miuix UI library (top.yukonga.miuix.kmp), which no registry here serves: a small
 * replacement over Compose foundation with only the members that the app calls.
 */
package top.yukonga.miuix.kmp.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

class Colors(
    val primary: Color,
    val onPrimary: Color,
    val background: Color,
    val surface: Color,
    val onSurface: Color,
    val secondary: Color,
    val error: Color,
)

class TextStyles(val body1: TextStyle, val body2: TextStyle, val title: TextStyle)

fun lightColorScheme() = Colors(
    primary = Color(0xFF3482FF), onPrimary = Color.White, background = Color(0xFFF5F5F5),
    surface = Color.White, onSurface = Color(0xFF1A1A1A), secondary = Color(0xFFE6E6E6), error = Color(0xFFE0392B),
)

fun darkColorScheme() = Colors(
    primary = Color(0xFF277AF7), onPrimary = Color.White, background = Color(0xFF000000),
    surface = Color(0xFF1C1C1C), onSurface = Color(0xFFEDEDED), secondary = Color(0xFF3A3A3A), error = Color(0xFFFF6F61),
)

private val LocalColors = staticCompositionLocalOf { lightColorScheme() }
private val defaultTextStyles = TextStyles(TextStyle(fontSize = 16.sp), TextStyle(fontSize = 14.sp), TextStyle(fontSize = 20.sp))

/** 内容色：Text 未指定颜色时使用，按钮把它设为自己的文字色。 */
val LocalContentColor = staticCompositionLocalOf { Color.Unspecified }

@Composable
fun MiuixTheme(colors: Colors = lightColorScheme(), content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalColors provides colors, LocalContentColor provides colors.onSurface, content = content)
}

object MiuixTheme {
    val colorScheme: Colors
        @Composable get() = LocalColors.current
    /**
     * Always the fixed 16, 14 and 20 sp styles here, unlike miuix, whose MiuixTheme takes text
     * styles as a parameter and provides them to its content.
     */
    val textStyles: TextStyles
        @Composable get() = defaultTextStyles
}
