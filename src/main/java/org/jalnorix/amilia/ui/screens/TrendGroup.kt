package org.jalnorix.amilia.ui.screens

/**
 * Groups a list of TrendValue entries under one shared label.
 */
data class TrendGroup(
    val label: String,
    val values: List<TrendValue>
)
