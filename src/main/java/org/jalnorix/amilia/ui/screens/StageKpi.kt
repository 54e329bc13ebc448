/*
 * Three display strings, marked @Immutable so Compose may skip recomposition for equal instances.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.runtime.Immutable

@Immutable
data class StageKpi(
    val label: String,
    val value: String,
    val subtitle: String,
)
