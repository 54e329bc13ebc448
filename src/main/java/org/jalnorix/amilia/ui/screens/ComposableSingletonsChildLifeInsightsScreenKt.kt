/*
 * Holds the insights screen's back label as one RowScope composable lambda, created once with the
 * object and reused on every recomposition.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsChildLifeInsightsScreenKt {
    internal val back: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }
}
