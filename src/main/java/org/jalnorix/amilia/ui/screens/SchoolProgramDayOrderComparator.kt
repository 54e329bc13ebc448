package org.jalnorix.amilia.ui.screens

import java.util.Comparator

import kotlin.comparisons.compareValues

// ── Wochenplan ───────────────────────────────────────────────────────────────────
class SchoolProgramDayOrderComparator<T> : Comparator<T> {
    /**
     * Elements must be Strings, ranked by dayOrder() rather than alphabetically.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as String).dayOrder(), (b as String).dayOrder())
}
