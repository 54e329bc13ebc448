package org.jalnorix.amilia.ui.screens

import java.util.Comparator

import kotlin.comparisons.compareValues

class SchoolProgramStartComparator<T> : Comparator<T> {
    /**
     * Compares start text, so "9:00" sorts after "10:00" unless zero-padded.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as SchoolProgramItem).start, (b as SchoolProgramItem).start)
}
