/*
 * Module-internal sleep range in minutes with a label; either bound may be null.
 */
package org.jalnorix.amilia.ui.screens

internal data class SleepRecommendation(
    val minMinutes: Int?,
    val maxMinutes: Int?,
    val label: String,
)
