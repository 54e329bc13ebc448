/*
 * Keeps single shared composable labels for the sleep screen; all but one take a RowScope receiver
 * for Row-scoped slots.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSleepScreenKt {
    val back: @Composable
    (RowScope.() -> Unit) =
        { Text("Назад") }

    /**
     * With no receiver, this fits a plain composable slot rather than a Row-scoped one.
     */
    val note: @Composable
    (() -> Unit) =
        { Text("Бележка") }

    val stopSleep: @Composable
    (RowScope.() -> Unit) =
        { Text("Спри съня") }

    val startSleep: @Composable
    (RowScope.() -> Unit) =
        { Text("Старт на сън") }
}
