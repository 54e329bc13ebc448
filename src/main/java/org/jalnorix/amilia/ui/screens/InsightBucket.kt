/*
 * Pairs a display label with a count, one bucket of grouped data.
 */
package org.jalnorix.amilia.ui.screens

data class InsightBucket(
    val label: String,
    val count: Int
)
