/*
 * Orders timeline events newest first by comparing startsAt with the two arguments swapped.
 */
package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.data.db.entity.EventEntity

private class TimelineEventsByStartDescending : Comparator<EventEntity> {
    override fun compare(a: EventEntity, b: EventEntity) = compareValues(b.startsAt, a.startsAt)
}
