package org.jalnorix.amilia.ui.screens

/**
 * Pairs a label with an integer value, one entry in a TrendGroup.
 */
data class TrendValue(
    val label: String,
    val value: Int
)
