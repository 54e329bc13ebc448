/*
 * Turns a lazy-list index into its event, casting p1 to Number, and returns key's result for that
 * event.
 */
package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.data.db.entity.EventEntity

private class TimelineItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<EventEntity>
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = key(items[(p1 as Number).toInt()])
}
