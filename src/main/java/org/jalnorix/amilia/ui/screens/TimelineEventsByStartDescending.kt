package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.data.db.entity.EventEntity

private class TimelineEventsByStartDescending<T : EventEntity> : Comparator<T> {
    /**
     * Comparing b to a reverses the order, so a startsAt of 200 sorts before 100.
     */
    override fun compare(a: T, b: T) = compareValues(b.startsAt, a.startsAt)
}
