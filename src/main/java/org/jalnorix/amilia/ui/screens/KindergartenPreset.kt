/*
 * Template for a record; note and amount default to empty text.
 */
package org.jalnorix.amilia.ui.screens

internal data class KindergartenPreset(
    val title: String,
    val recordType: String,
    val status: String,
    val note: String = "",
    val amount: String = ""
)
