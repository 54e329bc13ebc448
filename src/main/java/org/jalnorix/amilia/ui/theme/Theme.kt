/*
 * Builds the app's Material 3 theme. It turns a mode string into a light or dark choice, then asks
 * for a skin-specific color scheme and style for that choice. When no scheme comes back, it uses
 * the built-in palettes. The style is supplied through a composition local around MaterialTheme,
 * and it also decides the corner shapes.
 */
package org.jalnorix.amilia.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

import java.util.Locale

/**
 * These built-in palettes are used whenever childTrackerThemeScheme returns null for the resolved
 * mode and skin.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF5B4BE0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8E4FF),
    onPrimaryContainer = Color(0xFF21105F),
    secondary = Color(0xFF2B7A78),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD6F2EF),
    onSecondaryContainer = Color(0xFF093D3B),
    tertiary = Color(0xFFFF8A65),
    onTertiary = Color(0xFF3A0A00),
    tertiaryContainer = Color(0xFFFFDBD0),
    onTertiaryContainer = Color(0xFF3A0A00),
    background = Color(0xFFFAF8FF),
    onBackground = Color(0xFF1B1B1F),
    surface = Color.White,
    onSurface = Color(0xFF1B1B1F),
    surfaceVariant = Color(0xFFE7E0EC),
    onSurfaceVariant = Color(0xFF49454F),
    outline = Color(0xFF79747E),
    outlineVariant = Color(0xFFCAC4D0)
)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFFC8BEFF),
    onPrimary = Color(0xFF29196E),
    primaryContainer = Color(0xFF42308F),
    onPrimaryContainer = Color(0xFFE8E4FF),
    secondary = Color(0xFF8AD4D0),
    onSecondary = Color(0xFF003735),
    secondaryContainer = Color(0xFF1D5B59),
    onSecondaryContainer = Color(0xFFD6F2EF),
    tertiary = Color(0xFFFFB59E),
    onTertiary = Color(0xFF552100),
    tertiaryContainer = Color(0xFF843100),
    onTertiaryContainer = Color(0xFFFFDBD0),
    background = Color(0xFF131318),
    onBackground = Color(0xFFE6E1E5),
    surface = Color(0xFF1B1B20),
    onSurface = Color(0xFFE6E1E5),
    surfaceVariant = Color(0xFF49454F),
    onSurfaceVariant = Color(0xFFCAC4D0),
    outline = Color(0xFF938F99),
    outlineVariant = Color(0xFF49454F)
)

@Composable
fun AmiliaTheme(
    mode: String = "system",
    skin: String? = null,
    content: @Composable () -> Unit
) {
    // Lowercasing with Locale.ROOT keeps "LIGHT" or "Dark" matching in any device locale; any
    // other value, including "system" and unknown strings, follows the system dark setting.
    val darkTheme = when (mode.lowercase(Locale.ROOT)) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    val baseColors = if (darkTheme) DarkColors else LightColors
    // Both lookups get the same "dark" or "light" key, so the colors and the style describe one
    // mode.
    val colors = childTrackerThemeScheme(if (darkTheme) "dark" else "light", skin) ?: baseColors
    val style = childTrackerThemeStyle(if (darkTheme) "dark" else "light", skin)

    // The style is provided outside MaterialTheme, so the content can read LocalChildTrackerStyle
    // next to the Material values.
    CompositionLocalProvider(LocalChildTrackerStyle provides style) {
        MaterialTheme(
            colorScheme = colors,
            typography = Typography(),
            shapes = childTrackerShapes(style),
            content = content
        )
    }
}

/**
 * Without a custom skin the Material default shapes are kept; otherwise the small shapes scale
 * from buttonRadius and medium through extraLarge share cardRadius, e.g. a buttonRadius of 20
 * gives 9 for extraSmall and 13 for small.
 */
private fun childTrackerShapes(style: ChildTrackerStyle): Shapes {
    if (!style.hasCustomSkin) return Shapes()
    return Shapes(
        extraSmall = RoundedCornerShape(style.buttonRadius * 0.45f),
        small = RoundedCornerShape(style.buttonRadius * 0.65f),
        medium = RoundedCornerShape(style.cardRadius),
        large = RoundedCornerShape(style.cardRadius),
        extraLarge = RoundedCornerShape(style.cardRadius)
    )
}
