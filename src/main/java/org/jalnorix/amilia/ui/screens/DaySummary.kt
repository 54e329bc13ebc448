/*
 * Totals for one day, keyed by dayKey: feeding count, milk and food amounts, separate day and
 * night sleep minutes, walk and play minutes, and care and health counts.
 */
package org.jalnorix.amilia.ui.screens

internal data class DaySummary(
    val dayKey: String,
    val label: String,
    val feedings: Int,
    val milkMl: Double,
    val pureeG: Double,
    val porridgeG: Double,
    val solidG: Double,
    val sleepDayMin: Int,
    val sleepNightMin: Int,
    val sleepMin: Int,
    val walkMin: Int,
    val playMin: Int,
    val careCount: Int,
    val healthCount: Int
)
