/*
 * Module-internal holder of a title, primary text and a list of lines.
 */
package org.jalnorix.amilia.ui.screens

internal data class SummaryCardData(
    val title: String,
    val primary: String,
    val lines: List<String>,
)
