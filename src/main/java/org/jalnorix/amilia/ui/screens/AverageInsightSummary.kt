/*
 * Groups thirteen per-metric averages as Double values, so fractional results are kept.
 */
package org.jalnorix.amilia.ui.screens

/**
 * The generated equals compares every field, so identical averages make equal summaries.
 */
internal data class AverageInsightSummary(
    val feedings: Double,
    val milkMl: Double,
    val pureeG: Double,
    val porridgeG: Double,
    val solidG: Double,
    val sleepCount: Double,
    val sleepDayMin: Double,
    val sleepNightMin: Double,
    val sleepMin: Double,
    val walkCount: Double,
    val walkMin: Double,
    val playCount: Double,
    val playMin: Double,
)
