/*
 * Holds the display text for one home module and its ScreenMode; eventTypes defaults to an empty
 * list.
 */
package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.ui.ScreenMode

data class NativeHomeModule(
    val id: String,
    val emoji: String,
    val title: String,
    val subtitle: String,
    val screenMode: ScreenMode,
    val eventTypes: List<String> = emptyList()
)
