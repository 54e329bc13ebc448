/*
 * Sorts meeting events earliest startsAt first; equal values compare as 0, so a stable sort keeps
 * their input order.
 */
package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.data.db.entity.EventEntity

class SchoolMeetingsStartComparator : Comparator<EventEntity> {
    /**
     * Ascending startsAt, like the courses.
     */
    override fun compare(a: EventEntity, b: EventEntity): Int = compareValues(a.startsAt, b.startsAt)
}
