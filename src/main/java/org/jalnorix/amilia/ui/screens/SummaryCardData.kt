package org.jalnorix.amilia.ui.screens

/**
 * Equality compares the lines elements in order, along with title and primary.
 */
private data class SummaryCardData(
    val title: String,
    val primary: String,
    val lines: List<String>,
)
