/*
 * Pairs a labelled integer value with a Compose color for display.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.ui.graphics.Color

internal data class ModuleMetric(
    val label: String,
    val value: Int,
    val color: Color
)
