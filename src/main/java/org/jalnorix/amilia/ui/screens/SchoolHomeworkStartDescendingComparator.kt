package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.data.db.entity.EventEntity

class SchoolHomeworkStartDescendingComparator : Comparator<EventEntity> {
    /**
     * Arguments are swapped so the latest startsAt comes first.
     */
    override fun compare(a: EventEntity, b: EventEntity): Int = compareValues(b.startsAt, a.startsAt)
}
