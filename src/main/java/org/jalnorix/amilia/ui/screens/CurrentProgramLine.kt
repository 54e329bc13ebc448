/*
 * Holds one subject's start and end times, flagged when it is current.
 */
package org.jalnorix.amilia.ui.screens

internal data class CurrentProgramLine(
    val subject: String,
    val start: String,
    val end: String,
    val isCurrent: Boolean
)
