/*
 * Shows each event in the list as a HomeEventCard item in a lazy list.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import org.jalnorix.amilia.data.db.entity.EventEntity

fun LazyListScope.EventItemContent(items: List<EventEntity>) = items(items) { event ->
    HomeEventCard(event)
}
