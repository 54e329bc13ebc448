package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CardElevation
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import org.jalnorix.amilia.ui.theme.childTrackerLinearGradient
import org.jalnorix.amilia.ui.theme.LocalChildTrackerStyle
import org.jalnorix.amilia.ui.theme.ChildTrackerStyle

@Composable
fun trackerCardShape(): Shape {
    val style = LocalChildTrackerStyle.current
    // Without a custom skin, the Material theme's medium shape is used and cardRadius is ignored.
    return if (style.hasCustomSkin) RoundedCornerShape(style.cardRadius) else MaterialTheme.shapes.medium
}

@Composable
fun trackerRowShape(): Shape {
    val style = LocalChildTrackerStyle.current
    return if (style.hasCustomSkin) RoundedCornerShape(style.rowRadius) else MaterialTheme.shapes.medium
}

@Composable
fun trackerButtonShape(): Shape {
    val style = LocalChildTrackerStyle.current
    return if (style.hasCustomSkin) RoundedCornerShape(style.buttonRadius) else MaterialTheme.shapes.small
}

@Composable
fun trackerCardBorder(): BorderStroke? {
    val style = LocalChildTrackerStyle.current
    // Null means the card draws no border: no custom skin, or a width of zero or less.
    // Color.Unspecified falls back to outlineVariant.
    return if (style.hasCustomSkin && style.borderWidth > 0.dp) {
        BorderStroke(
            width = style.borderWidth,
            color = if (style.cardBorderColor == Color.Unspecified) MaterialTheme.colorScheme.outlineVariant else style.cardBorderColor,
        )
    } else null
}

@Composable
fun trackerCardElevation(): CardElevation {
    val style = LocalChildTrackerStyle.current
    // Unlike trackerShadowModifier, this applies shadowElevation even when hasCustomSkin is false.
    return CardDefaults.cardElevation(defaultElevation = style.shadowElevation)
}

@Composable
fun trackerButtonColors(): ButtonColors {
    return ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
    )
}

@Composable
fun trackerOutlinedButtonColors(): ButtonColors {
    return ButtonDefaults.outlinedButtonColors(
        contentColor = MaterialTheme.colorScheme.onSurface,
    )
}

@Composable
fun trackerButtonBorder(): BorderStroke? {
    val style = LocalChildTrackerStyle.current
    // Color.Unspecified falls back to outline here, not the outlineVariant used for cards.
    return if (style.hasCustomSkin && style.borderWidth > 0.dp) {
        BorderStroke(
            width = style.borderWidth,
            color = if (style.buttonBorderColor == Color.Unspecified) MaterialTheme.colorScheme.outline else style.buttonBorderColor,
        )
    } else null
}

@Composable
fun trackerShadowModifier(modifier: Modifier, shape: Shape, style: ChildTrackerStyle = LocalChildTrackerStyle.current): Modifier =
    if (style.hasCustomSkin && style.shadowElevation > 0.dp) modifier.shadow(style.shadowElevation, shape = shape, clip = false) else modifier

@Composable
fun trackerBorderModifier(modifier: Modifier, shape: Shape, style: ChildTrackerStyle = LocalChildTrackerStyle.current): Modifier =
    if (style.hasCustomSkin && style.borderWidth > 0.dp) {
        // The border colour is always outlineVariant here, regardless of the style's card or
        // button border colours.
        modifier.border(
            style.borderWidth,
            MaterialTheme.colorScheme.outlineVariant,
            shape,
        )
    } else modifier

@Composable
fun TrackerCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    gradientColors: List<Color>? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val style = LocalChildTrackerStyle.current
    val shape = trackerCardShape()
    // A caller's gradientColors take precedence, and null falls back to the skin's card gradient.
    val resolvedGradientColors = gradientColors ?: style.cardGradientColors
    Card(
        modifier = modifier,
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = if (style.hasCustomSkin && style.gradientsEnabled) Color.Transparent else containerColor,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
        elevation = trackerCardElevation(),
        border = trackerCardBorder(),
    ) {
        // Only a custom skin with gradients enabled paints the gradient, so the container colour
        // above is transparent in that case and containerColor is ignored. Otherwise the plain
        // Box fills only the width and the card colour shows.
        if (style.hasCustomSkin && style.gradientsEnabled) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(childTrackerLinearGradient(resolvedGradientColors, style.gradientAngle)),
                contentAlignment = Alignment.TopStart,
                content = content,
            )
        } else {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
                content = content,
            )
        }
    }
}
