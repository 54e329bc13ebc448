/*
 * Holds one expense category's label, total amount, entry count and display color.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.ui.graphics.Color

internal data class ExpenseSlice(
    val label: String,
    val amount: Double,
    val count: Int,
    val color: Color
)
