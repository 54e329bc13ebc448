/*
 * Holds one program entry entirely as strings, including its day, shift, time range, room and
 * note.
 */
package org.jalnorix.amilia.ui.screens

internal data class SchoolProgramItem(
    val dayKey: String,
    val dayLabel: String,
    val shiftLabel: String,
    val subject: String,
    val start: String,
    val end: String,
    val room: String,
    val note: String
)
