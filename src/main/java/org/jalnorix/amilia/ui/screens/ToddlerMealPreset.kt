package org.jalnorix.amilia.ui.screens

/**
 * Holds one toddler meal preset; amount stays a string beside its unit.
 */
internal data class ToddlerMealPreset(
    val title: String,
    val subtype: String,
    val amount: String,
    val unit: String,
    val note: String
)
