/*
 * Orders course events by ascending startsAt; if startsAt is nullable, compareValues sorts null
 * first.
 */
package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.data.db.entity.EventEntity

class SchoolCoursesStartComparator : Comparator<EventEntity> {
    /**
     * Ascending startsAt.
     */
    override fun compare(a: EventEntity, b: EventEntity): Int = compareValues(a.startsAt, b.startsAt)
}
