/*
 * Stores a feeding reminder interval, mirrors it into the UI state, then refreshes the reminder
 * schedule.
 */
package org.jalnorix.amilia.ui

import org.jalnorix.amilia.notifications.ChildReminderScheduler

class FeedingReminderIntervalUpdate(
    private val hours: Int,
    private val viewModel: RootViewModel
) {
    suspend fun run() {
        // For example, 0 becomes 1 and 24 becomes 12.
        val clamped = hours.coerceIn(1, 12)
        viewModel.repository.authStore.setFeedingReminderIntervalHours(clamped)
        viewModel._uiState.value =
            viewModel._uiState.value.copy(
                reminderSettings = viewModel._uiState.value.reminderSettings
                    .copy(feedingIntervalHours = clamped)
            )
        ChildReminderScheduler.refreshNow(viewModel.container.appContext)
    }
}
