package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.data.db.entity.EventEntity

/**
 * Sums amountNumber over the group's events; an empty group totals zero.
 */
internal fun Map.Entry<String, List<EventEntity>>.amountTotal(): Double =
    value.sumOf { amountNumber(it) }

// Expense groups ordered from the largest total amount to the smallest.
internal fun Map<String, List<EventEntity>>.entriesByAmountDescending(): List<Map.Entry<String, List<EventEntity>>> =
    entries.sortedByDescending { it.amountTotal() }
