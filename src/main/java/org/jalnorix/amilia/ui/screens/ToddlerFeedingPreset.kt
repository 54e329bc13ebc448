package org.jalnorix.amilia.ui.screens

/**
 * Holds one toddler feeding preset, with amount and unit kept as strings.
 */
internal data class ToddlerFeedingPreset(
    val title: String,
    val subtype: String,
    val amount: String,
    val unit: String,
    val note: String
)
