/*
 * Holds one labelled, coloured row with a list of integer cell values.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.ui.graphics.Color

internal data class RhythmTypeRow(val label: String, val color: Color, val cells: List<Int>)
