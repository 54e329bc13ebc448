/*
 * Makes one lazy-list card per open interval. Both card actions clear the current error first: one
 * opens the screen for the interval's event type, the other stops the interval by that type.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity
import org.jalnorix.amilia.ui.ScreenMode

fun LazyListScope.ActiveIntervalItemContent(
    items: List<OpenIntervalEntity>,
    onDismissError: () -> Unit,
    onOpenScreen: (ScreenMode) -> Unit,
    onStopActiveInterval: (String) -> Unit,
) = items(items) { row ->
    ActiveIntervalCard(
        row,
        {
            // Any event type other than the four listed falls back to ScreenMode.HOME.
            onDismissError()
            // Отваря екрана, който отговаря на типа на активния интервал
            when (row.eventType) {
                "pumping" -> onOpenScreen(ScreenMode.PUMPING)
                "play" -> onOpenScreen(ScreenMode.PLAY)
                "walk" -> onOpenScreen(ScreenMode.WALK)
                "sleep" -> onOpenScreen(ScreenMode.SLEEP)
                else -> onOpenScreen(ScreenMode.HOME)
            }
        },
        {
            onDismissError()
            onStopActiveInterval(row.eventType)
        },
    )
}
