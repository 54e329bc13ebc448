/*
 * Turns the edit form's text fields into typed values, sends the edit through the repository, then
 * clears the error or shows the failure's message in the UI state.
 */
package org.jalnorix.amilia.ui

import org.jalnorix.amilia.data.db.entity.EventEntity

suspend fun RootViewModel.enqueueEventUpdate(
    event: EventEntity,
    amount: String,
    unit: String,
    subtype: String,
    note: String,
    startsAt: String,
    endsAt: String?,
) {
    // A blank subtype or unit becomes null. The amount accepts a decimal comma, so " 2,5" gives
    // 2.5 and unparsable text gives null.
    val result = repository.enqueueUpdateEvent(
        event = event,
        subtype = subtype.takeIf(String::isNotBlank),
        amount = amount.trim().replace(',', '.').toDoubleOrNull(),
        unit = unit.takeIf(String::isNotBlank),
        note = note,
        startsAt = startsAt,
        endsAt = endsAt,
    )
    result.onSuccess {
        _uiState.value = _uiState.value.copy(errorMessage = null)
        refreshChildLifeMobileModuleForEvent(event)
    }.onFailure {
        // A failure without a message shows the fixed Bulgarian text.
        _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешна редакция")
    }
}
