/*
 * Holds immutable totals for one period: counts for feedings, sleep, walks, play, care and health,
 * plus milk in ml, foods in grams and minutes.
 */
package org.jalnorix.amilia.ui.screens

internal data class PeriodInsightSummary(
    val feedings: Int,
    val milkMl: Double,
    val pureeG: Double,
    val porridgeG: Double,
    val solidG: Double,
    val sleepCount: Int,
    val sleepDayMin: Int,
    val sleepNightMin: Int,
    val sleepMin: Int,
    val walkCount: Int,
    val walkMin: Int,
    val playCount: Int,
    val playMin: Int,
    val careCount: Int,
    val healthCount: Int
)
