/*
 * Turns a lazy-list index into its event and returns contentType for that event.
 */
package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.data.db.entity.EventEntity

private class TimelineItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<EventEntity>
) : (Any?) -> Any? {
    /**
     * p1 must be a Number; anything else throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = contentType(items[(p1 as Number).toInt()])
}
