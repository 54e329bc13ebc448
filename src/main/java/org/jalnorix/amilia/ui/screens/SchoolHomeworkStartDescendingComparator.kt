package org.jalnorix.amilia.ui.screens

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.jalnorix.amilia.data.db.entity.EventEntity

// ── Hausaufgaben ─────────────────────────────────────────────────────────────────
class SchoolHomeworkStartDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so the latest startsAt comes first; non-EventEntity elements throw.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as EventEntity).startsAt, (a as EventEntity).startsAt)
}
