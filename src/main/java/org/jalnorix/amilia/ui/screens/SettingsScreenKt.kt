/*
 * Keeps one shared instance of each fixed label for the settings screen, each a composable that
 * draws a single Cyrillic Text; vals of an object are created once, so callers reuse the same
 * lambda.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsScreenKt {
    /**
     * The RowScope receiver lets this fill a Row-scoped content slot, such as a Material3
     * Button's.
     */
    val back: @Composable
    (RowScope.() -> Unit) =
        { Text("Назад") }

    val update: @Composable
    (RowScope.() -> Unit) =
        { Text("Обнови") }

    val apply: @Composable
    (RowScope.() -> Unit) =
        { Text("Приложи") }

    val withoutSkin: @Composable
    (RowScope.() -> Unit) =
        { Text("Без skin") }

    val notifications: @Composable
    (RowScope.() -> Unit) =
        { Text("Известия") }

    val changeProfile: @Composable
    (RowScope.() -> Unit) =
        { Text("Смени профил") }

    val exit: @Composable
    (RowScope.() -> Unit) =
        { Text("Изход") }
}
