/*
 * Orders program items by their start string.
 */
package org.jalnorix.amilia.ui.screens

internal class SchoolProgramStartComparator : Comparator<SchoolProgramItem> {
    /**
     * Compares start as text, so "09:00" precedes "10:00" but "9:00" follows it.
     */
    override fun compare(a: SchoolProgramItem, b: SchoolProgramItem): Int = compareValues(a.start, b.start)
}
