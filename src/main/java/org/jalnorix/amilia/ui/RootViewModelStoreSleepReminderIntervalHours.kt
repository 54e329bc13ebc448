/*
 * Saves the sleep reminder interval clamped to 1–12 hours, mirrors it into the UI state and
 * reschedules reminders so the new interval applies at once.
 */
package org.jalnorix.amilia.ui

import org.jalnorix.amilia.notifications.ChildReminderScheduler

suspend fun RootViewModel.storeSleepReminderIntervalHours(hours: Int) {
    // Values outside 1..12 are clamped, so 0 becomes 1 and 24 becomes 12.
    val coerced = hours.coerceIn(1, 12)
    repository.authStore.setSleepReminderIntervalHours(coerced)
    _uiState.value = _uiState.value.copy(
        reminderSettings = _uiState.value.reminderSettings.copy(sleepIntervalHours = coerced),
    )
    // Runs after the store, so the scheduler sees the new value.
    ChildReminderScheduler.refreshNow(container.appContext)
}
