package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.ui.ScreenMode

/**
 * Describes one tool entry tied to a ScreenMode; lastActivity defaults to null when not given.
 */
data class ToolItem(
    val emoji: String,
    val title: String,
    val subtitle: String,
    val mode: ScreenMode,
    val lastActivity: String? = null
)
