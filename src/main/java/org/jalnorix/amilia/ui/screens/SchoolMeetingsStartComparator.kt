package org.jalnorix.amilia.ui.screens

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.jalnorix.amilia.data.db.entity.EventEntity

// ── Treffen ───────────────────────────────────────────────────────────────────────
class SchoolMeetingsStartComparator<T> : Comparator<T> {
    /**
     * Ascending startsAt, like the courses; elements of any other type throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as EventEntity).startsAt, (b as EventEntity).startsAt)
}
