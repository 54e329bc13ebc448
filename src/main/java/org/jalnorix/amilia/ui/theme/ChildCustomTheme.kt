/*
 * Turns a JSON custom-theme string into a Material 3 ColorScheme and a ChildTrackerStyle holding
 * gradient colors, corner radii, border width and shadow elevation. Both entry points read the
 * "modes" object, use the requested mode if present and otherwise the other one, and wrap the
 * chosen object in ThemeModeColors. Any parse error ends as null or the default style. The scheme
 * builders resolve each color through nested key lookups. They then pass accents through
 * usableAccentOn and text colors through readableOn, so each meets a WCAG-style contrast ratio
 * against the background it sits on.
 */
package org.jalnorix.amilia.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.math.cos
import kotlin.math.sin

import org.json.JSONObject

/**
 * Readers with no provider above them get ChildTrackerStyle.default. Because the local is static,
 * providing a new value recomposes the whole subtree under the provider instead of tracking
 * individual reads.
 */
val LocalChildTrackerStyle: ProvidableCompositionLocal<ChildTrackerStyle> =
    staticCompositionLocalOf { ChildTrackerStyle.default }

/**
 * Returns null when the JSON is null or blank, has no "modes" object, has neither mode object, or
 * fails to parse; runCatching turns any thrown exception into null.
 */
fun childTrackerThemeScheme(themeMode: String, customThemeJson: String?): ColorScheme? {
    if (customThemeJson.isNullOrBlank()) return null
    return runCatching {
        val root = JSONObject(customThemeJson)
        val modes = root.optJSONObject("modes") ?: return@runCatching null
        // Only "dark", in any letter case, selects dark; every other string, including an empty
        // one, selects light.
        val requestedMode = if (themeMode.equals("dark", ignoreCase = true)) "dark" else "light"
        val fallbackMode = if (requestedMode == "dark") "light" else "dark"
        // When only the other mode exists, its colors are still used. The builder is chosen from
        // requestedMode, so a light-only theme requested in dark mode feeds light colors into
        // darkTrackerScheme.
        val modeObj = modes.optJSONObject(requestedMode)
            ?: modes.optJSONObject(fallbackMode)
            ?: return@runCatching null
        val c = ThemeModeColors(modeObj)
        if (requestedMode == "dark") darkTrackerScheme(c) else lightTrackerScheme(c)
    }.getOrNull()
}

/**
 * Uses the same mode choice as childTrackerThemeScheme. hasCustomSkin is true only when a mode
 * object was found and nothing threw; every failure path returns ChildTrackerStyle.default.
 */
fun childTrackerThemeStyle(themeMode: String, customThemeJson: String?): ChildTrackerStyle {
    if (customThemeJson.isNullOrBlank()) return ChildTrackerStyle.default
    return runCatching {
        val root = JSONObject(customThemeJson)
        val modes = root.optJSONObject("modes") ?: return@runCatching ChildTrackerStyle.default
        val requestedMode = if (themeMode.equals("dark", ignoreCase = true)) "dark" else "light"
        val fallbackMode = if (requestedMode == "dark") "light" else "dark"
        val c = ThemeModeColors(
            modes.optJSONObject(requestedMode)
                ?: modes.optJSONObject(fallbackMode)
                ?: return@runCatching ChildTrackerStyle.default
        )
        val metrics = root.optJSONObject("metrics")
        val gradients = root.optJSONObject("gradients")
        // Strength is a percentage turned into a 0..1 mix factor. A missing value gives 62, so
        // 0.62; a value of 150 clamps to 1.0, and -10 clamps to 0.
        val gradientStrength = (optFloat(gradients, "strength", 62f).coerceIn(0f, 100f) / 100f)
        // Nested color calls give each key a chain of further keys, ending in a literal, as its
        // second argument; screenBg is reused below as the base for the card and hero chains.
        val screenBg = c.color("screenBg", c.color("background", Color(0xFFFAF8FF)))
        val bubbleBorder = c.color("bubbleBorder", c.color("border", c.color("dividerColor", Color.Transparent)))
        ChildTrackerStyle(
            hasCustomSkin = true,
            gradientsEnabled = gradients?.optBoolean("enabled", false) ?: false,
            gradientAngle = optFloat(gradients, "angle", 135f).coerceIn(0f, 360f),
            screenPadding = metricDp(metrics, "screenPadding", 18f, 0f, 32f),
            toolbarRadius = metricDp(metrics, "toolbarRadius", 18f, 0f, 36f),
            rowRadius = metricDp(metrics, "rowRadius", 18f, 0f, 36f),
            cardRadius = metricDp(metrics, "cardRadius", 20f, 0f, 36f),
            buttonRadius = metricDp(metrics, "buttonRadius", 16f, 0f, 36f),
            borderWidth = metricDp(metrics, "bubbleBorderWidth", 1f, 0f, 4f),
            shadowElevation = run {
                // Zero or a missing value gives no shadow at all rather than the 1.5dp floor. For
                // example, strength 40 gives 40 * 0.10 + 1.5 = 5.5dp, and 100 gives 11.5dp.
                val shadowStrength = optFloat(metrics, "shadowStrength", 0f).coerceIn(0f, 100f)
                if (shadowStrength <= 0f) 0.dp else (shadowStrength * 0.10f + 1.5f).coerceIn(0f, 14f).dp
            },
            cardBorderColor = bubbleBorder,
            buttonBorderColor = c.color("buttonBorder", c.color("controlBorder", c.color("border", bubbleBorder))),
            screenGradientColors = run {
                val start = screenBg
                val end = c.color("listBg", c.color("surface", start))
                // The gradient ends at start moved gradientStrength of the way toward end, not at
                // end itself. With the default 0.62, the second color sits 62% of the way there.
                listOf(start, mixToward(start, end, gradientStrength))
            },
            toolbarGradientColors = run {
                val start = c.color("primary", Color(0xFF5B4BE0))
                val end = c.color("secondary", start)
                listOf(start, mixToward(start, end, gradientStrength))
            },
            cardGradientColors = run {
                val start = c.color("rowBg", c.color("surface", screenBg))
                val end = c.color("richCardBg", c.color("incomingBubble", start))
                listOf(start, mixToward(start, end, gradientStrength))
            },
            heroGradientColors = run {
                val start = c.color("rowBg", c.color("surface", screenBg))
                val end = c.color("sectionActiveBg", c.color("richCardBg", c.color("incomingBubble", start)))
                listOf(start, mixToward(start, end, gradientStrength))
            },
            buttonGradientColors = run {
                val start = c.color("buttonBg", c.color("primary", Color(0xFF5B4BE0)))
                val end = c.color("sendButtonBg", c.color("controlCheckedBg", c.color("primary", Color(0xFF5B4BE0))))
                // Buttons use 55% of the strength, so the default 0.62 becomes about 0.341, which
                // keeps button gradients subtler than the others.
                listOf(start, mixToward(start, end, (gradientStrength * 0.55f).coerceIn(0f, 1f)))
            },
        )
    }.getOrDefault(ChildTrackerStyle.default)
}

/**
 * A list with fewer than two colors becomes a transparent pair, because Brush.linearGradient
 * rejects fewer than two colors when no stops are given.
 */
fun childTrackerLinearGradient(colors: List<Color>, angleDegrees: Float): Brush {
    val gradient = if (colors.size >= 2) colors else listOf(Color.Transparent, Color.Transparent)
    val radians = Math.toRadians(angleDegrees.toDouble())
    // The gradient vector always has a length of 1600px from the origin, and colors clamp beyond
    // its end. At 0° the end is (1600, 0), left to right. Because y grows downward, 90° points
    // down, and 135° gives about (-1131, 1131), toward the bottom left.
    val scale = 1_600.0
    val dx = (cos(radians) * scale).toFloat()
    val dy = (sin(radians) * scale).toFloat()
    return Brush.linearGradient(
        colors = gradient,
        start = Offset.Zero,
        end = Offset(dx, dy),
    )
}

/**
 * optDouble yields the NaN default when the key is absent or not numeric; a null object also
 * yields NaN. NaN and infinite values then become the caller's fallback.
 */
private fun optFloat(data: JSONObject?, name: String, fallback: Float): Float {
    val value = data?.optDouble(name, Double.NaN) ?: Double.NaN
    return if (value.isNaN() || value.isInfinite()) fallback else value.toFloat()
}

/**
 * Out-of-range values clamp rather than fall back. For example, screenPadding 50 becomes 32dp, and
 * -5 becomes 0dp.
 */
private fun metricDp(data: JSONObject?, name: String, fallback: Float, minValue: Float, maxValue: Float): Dp =
    optFloat(data, name, fallback).coerceIn(minValue, maxValue).dp

/**
 * The ratio runs from 1 (equal luminance) to 21. White on black gives (1 + 0.05) / (0 + 0.05) =
 * 21.
 */
private fun contrastRatio(foreground: Color, background: Color): Double {
    val lighter = maxOf(foreground.luminance(), background.luminance()) + 0.05
    val darker = minOf(foreground.luminance(), background.luminance()) + 0.05
    return lighter / darker
}

// Keeps the preferred text color if it contrasts enough, else picks the better of dark/light text.
private fun readableOn(
    background: Color,
    preferred: Color,
    darkText: Color,
    lightText: Color,
    minRatio: Double = 4.5,
): Color {
    // When dark and light text contrast equally, the comparison picks darkText.
    if (contrastRatio(preferred, background) >= minRatio) return preferred
    return if (contrastRatio(darkText, background) >= contrastRatio(lightText, background)) darkText else lightText
}

/**
 * Each RGB channel is interpolated linearly while the source alpha is kept. Amount 0 returns the
 * color's channels unchanged, and 1 returns the target's RGB. For example, red 1.0 mixed toward
 * 0.0 at 0.2 gives 0.8.
 */
private fun mixToward(color: Color, target: Color, amount: Float): Color =
    Color(
        red = color.red + (target.red - color.red) * amount,
        green = color.green + (target.green - color.green) * amount,
        blue = color.blue + (target.blue - color.blue) * amount,
        alpha = color.alpha,
    )

// Tries the accents, then increasingly text-tinted variants, until one contrasts enough with the background.
private fun usableAccentOn(
    background: Color,
    preferred: Color,
    alternate: Color,
    darkText: Color,
    lightText: Color,
    minRatio: Double = 3.2,
): Color {
    // Backgrounds with luminance of 0.5 or more tint toward darkText; darker backgrounds tint
    // toward lightText.
    val tintedFallback = if (background.luminance() >= 0.5f) darkText else lightText
    // The order sets the priority: untinted colors come first, then mixes at 20%, 35% and 50%. At
    // each step preferred is tried before alternate.
    val candidates = listOf(
        preferred,
        alternate,
        mixToward(preferred, tintedFallback, 0.20f),
        mixToward(alternate, tintedFallback, 0.20f),
        mixToward(preferred, tintedFallback, 0.35f),
        mixToward(alternate, tintedFallback, 0.35f),
        mixToward(preferred, tintedFallback, 0.50f),
        mixToward(alternate, tintedFallback, 0.50f),
    )
    // preferred already failed at the same minRatio, so this fallback in practice returns
    // whichever of darkText or lightText contrasts better.
    return candidates.firstOrNull { contrastRatio(it, background) >= minRatio }
        ?: readableOn(background, preferred, darkText, lightText, minRatio)
}

/**
 * Accents are checked against surface, not screenBg. Text colors use readableOn's default 4.5
 * ratio, and the primary accent uses usableAccentOn's default 3.2.
 */
private fun lightTrackerScheme(c: ThemeModeColors): ColorScheme {
    val defaultPrimary = Color(0xFF5B4BE0)
    val darkText = Color(0xFF111827)
    val white = Color.White
    val screenBg = c.color("screenBg", c.color("background", Color(0xFFFAF8FF)))
    val surface = c.color("surface", Color.White)
    val rowBg = c.color("rowBg", surface)
    val controlBg = c.color("controlBg", c.color("listBg", rowBg))
    val defaultText = c.color("text", darkText)
    val screenText = readableOn(screenBg, defaultText, darkText, white)
    val surfaceText = readableOn(surface, defaultText, darkText, white)
    val controlText = readableOn(controlBg, defaultText, darkText, white)
    // The light scheme prefers buttonBg over primary, while darkTrackerScheme prefers primary over
    // buttonBg.
    val matchaPrimary = c.color("buttonBg", c.color("primary", defaultPrimary))
    val matchaAccent = c.color("accent", c.color("secondary", c.color("primary", matchaPrimary)))
    val matchaPrimaryRendered = usableAccentOn(surface, matchaPrimary, matchaAccent, darkText, white)
    // The accent accepts a lower 3.0 ratio. It falls back to the theme's secondary color, or to
    // the already-rendered primary when secondary is absent.
    val matchaAccentRendered = usableAccentOn(surface, matchaAccent, c.color("secondary", matchaPrimaryRendered), darkText, white, 3.0)
    // Each on-color is checked against the container it is drawn on. The error colors are fixed
    // literals that ignore the theme.
    return lightColorScheme(
        primary = matchaPrimaryRendered,
        onPrimary = readableOn(matchaPrimaryRendered, c.color("buttonText", white), darkText, white),
        primaryContainer = c.color("sectionActiveBg", c.color("rowUnreadBg", c.color("outgoingBubble", Color(0xFFE8E4FF)))),
        onPrimaryContainer = readableOn(c.color("sectionActiveBg", c.color("rowUnreadBg", c.color("outgoingBubble", Color(0xFFE8E4FF)))), c.color("sectionActiveText", defaultText), darkText, white),
        secondary = usableAccentOn(surface, c.color("secondary", matchaAccentRendered), matchaAccentRendered, darkText, white, 3.0),
        onSecondary = readableOn(usableAccentOn(surface, c.color("secondary", matchaAccentRendered), matchaAccentRendered, darkText, white, 3.0), c.color("buttonText", white), darkText, white),
        secondaryContainer = c.color("richCardBg", c.color("incomingBubble", rowBg)),
        onSecondaryContainer = readableOn(c.color("richCardBg", c.color("incomingBubble", rowBg)), defaultText, darkText, white),
        tertiary = matchaAccentRendered,
        onTertiary = readableOn(matchaAccentRendered, c.color("buttonText", white), darkText, white),
        tertiaryContainer = c.color("outgoingBubble", c.color("sectionBg", rowBg)),
        onTertiaryContainer = readableOn(c.color("outgoingBubble", c.color("sectionBg", rowBg)), c.color("buttonText", defaultText), darkText, white),
        error = Color(0xFFB3261E),
        onError = white,
        errorContainer = Color(0xFFFFDAD6),
        onErrorContainer = Color(0xFF410002),
        background = screenBg,
        onBackground = screenText,
        surface = surface,
        onSurface = surfaceText,
        surfaceVariant = controlBg,
        onSurfaceVariant = controlText,
        outline = c.color("border", c.color("controlBorder", Color(0xFF79747E))),
        outlineVariant = c.color("dividerColor", c.color("border", Color(0xFFCAC4D0))),
    )
}

/**
 * Every accent here accepts a 3.0 ratio against surface. The defaults are dark backgrounds with
 * light text.
 */
private fun darkTrackerScheme(c: ThemeModeColors): ColorScheme {
    val defaultPrimary = Color(0xFFC8BEFF)
    val darkText = Color(0xFF020617)
    val lightText = Color(0xFFE6E1E5)
    val muted = Color(0xFFCBD5E1)
    val screenBg = c.color("screenBg", c.color("background", Color(0xFF131318)))
    val surface = c.color("surface", Color(0xFF1B1B20))
    val rowBg = c.color("rowBg", surface)
    val controlBg = c.color("controlBg", c.color("listBg", rowBg))
    val defaultText = c.color("text", lightText)
    // Secondary falls back to the theme's "muted" key and then to the muted literal, unlike the
    // light scheme, which derives secondary from the accent.
    val matchaSecondary = c.color("secondary", c.color("muted", muted))
    val matchaPrimary = c.color("primary", c.color("buttonBg", defaultPrimary))
    val matchaAccent = c.color("accent", matchaPrimary)
    val matchaPrimaryRendered = usableAccentOn(surface, matchaPrimary, matchaAccent, darkText, lightText, 3.0)
    val matchaSecondaryRendered = usableAccentOn(surface, matchaSecondary, matchaAccent, darkText, lightText, 3.0)
    // The accent falls back to the rendered primary, so the primary must be computed first.
    val matchaAccentRendered = usableAccentOn(surface, matchaAccent, matchaPrimaryRendered, darkText, lightText, 3.0)
    // onSurfaceVariant starts from the muted color and needs only 3.2 contrast, whereas the other
    // text roles need the default 4.5.
    return darkColorScheme(
        primary = matchaPrimaryRendered,
        onPrimary = readableOn(matchaPrimaryRendered, c.color("buttonText", darkText), darkText, lightText),
        primaryContainer = c.color("sectionActiveBg", c.color("rowUnreadBg", Color(0xFF42308F))),
        onPrimaryContainer = readableOn(c.color("sectionActiveBg", c.color("rowUnreadBg", Color(0xFF42308F))), c.color("sectionActiveText", defaultText), darkText, lightText),
        secondary = matchaSecondaryRendered,
        onSecondary = readableOn(matchaSecondaryRendered, c.color("buttonText", darkText), darkText, lightText),
        secondaryContainer = c.color("incomingBubble", c.color("richCardBg", rowBg)),
        onSecondaryContainer = readableOn(c.color("incomingBubble", c.color("richCardBg", rowBg)), defaultText, darkText, lightText),
        tertiary = matchaAccentRendered,
        onTertiary = readableOn(matchaAccentRendered, c.color("buttonText", darkText), darkText, lightText),
        tertiaryContainer = c.color("sectionActiveBg", c.color("outgoingBubble", Color(0xFF843100))),
        onTertiaryContainer = readableOn(c.color("sectionActiveBg", c.color("outgoingBubble", Color(0xFF843100))), c.color("sectionActiveText", c.color("buttonText", darkText)), darkText, lightText),
        error = Color(0xFFF2B8B5),
        onError = Color(0xFF601410),
        errorContainer = Color(0xFF8C1D18),
        onErrorContainer = Color(0xFFF9DEDC),
        background = screenBg,
        onBackground = readableOn(screenBg, defaultText, darkText, lightText),
        surface = surface,
        onSurface = readableOn(surface, defaultText, darkText, lightText),
        surfaceVariant = controlBg,
        onSurfaceVariant = readableOn(controlBg, c.color("muted", muted), darkText, lightText, 3.2),
        outline = c.color("border", c.color("controlBorder", Color(0xFF938F99))),
        outlineVariant = c.color("dividerColor", c.color("border", Color(0xFF49454F))),
    )
}
