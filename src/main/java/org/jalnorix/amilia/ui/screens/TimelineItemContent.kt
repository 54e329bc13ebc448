/*
 * Renders one lazy-list row by looking up the event at index i and handing it, with the update and
 * delete callbacks unchanged, to EditableTimelineCard.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.jalnorix.amilia.data.db.entity.EventEntity

private class TimelineItemContent(
    private val items: List<EventEntity>,
    private val onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    private val onDeleteEvent: (EventEntity) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        EditableTimelineCard(
            items[i],
            onUpdateEvent,
            onDeleteEvent
        )
    }
}
