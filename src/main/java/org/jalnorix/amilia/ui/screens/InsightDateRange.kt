/*
 * Describes a span of day keys, its bounds and a label.
 */
package org.jalnorix.amilia.ui.screens

internal data class InsightDateRange(
    val startKey: String,
    val endKey: String,
    val dayKeys: List<String>,
    val label: String
) {
    /**
     * Never below 1, so an empty dayKeys still yields 1.
     */
    val daysCount: Int get() = dayKeys.size.coerceAtLeast(1)
}
