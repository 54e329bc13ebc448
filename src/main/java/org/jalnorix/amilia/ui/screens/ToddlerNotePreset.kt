package org.jalnorix.amilia.ui.screens

/**
 * Holds one toddler note preset: an emoji, a title and note text.
 */
internal data class ToddlerNotePreset(
    val emoji: String,
    val title: String,
    val note: String
)
