package org.jalnorix.amilia.ui.screens

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.jalnorix.amilia.data.db.entity.EventEntity

// ── Vorlesungen ──────────────────────────────────────────────────────────────────
class SchoolCoursesStartComparator<T> : Comparator<T> {
    /**
     * Ascending startsAt; elements that are not EventEntity throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as EventEntity).startsAt, (b as EventEntity).startsAt)
}
