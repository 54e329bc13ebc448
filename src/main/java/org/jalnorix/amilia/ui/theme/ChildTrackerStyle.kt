/*
 * Gathers the corner radii, padding, border, elevation and gradient settings for the child tracker
 * screens into one immutable value. Every field has a default, so a caller names only the fields
 * it changes, and the companion provides a shared baseline.
 */
package org.jalnorix.amilia.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Each gradient list defaults to two transparent stops, and both border colors default to
 * Color.Unspecified. Derived styles come from the data class copy function.
 */
data class ChildTrackerStyle(
    val hasCustomSkin: Boolean = false,
    val gradientsEnabled: Boolean = false,
    val gradientAngle: Float = 135f,
    val screenPadding: Dp = 18.dp,
    val toolbarRadius: Dp = 18.dp,
    val rowRadius: Dp = 18.dp,
    val cardRadius: Dp = 20.dp,
    val buttonRadius: Dp = 16.dp,
    val borderWidth: Dp = 1.dp,
    val shadowElevation: Dp = 0.dp,
    val cardBorderColor: Color = Color.Unspecified,
    val buttonBorderColor: Color = Color.Unspecified,
    val screenGradientColors: List<Color> = listOf(Color.Transparent, Color.Transparent),
    val toolbarGradientColors: List<Color> = listOf(Color.Transparent, Color.Transparent),
    val cardGradientColors: List<Color> = listOf(Color.Transparent, Color.Transparent),
    val heroGradientColors: List<Color> = listOf(Color.Transparent, Color.Transparent),
    val buttonGradientColors: List<Color> = listOf(Color.Transparent, Color.Transparent)
) {
    companion object {
        /**
         * Built entirely from defaults, so hasCustomSkin is false; being a data class, another
         * style equals default only when every field matches.
         */
        val default = ChildTrackerStyle()
    }
}
