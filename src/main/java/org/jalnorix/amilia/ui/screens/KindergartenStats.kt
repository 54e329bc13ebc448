/*
 * Holds eight separate counters: today, attendance states, fees and clothes.
 */
package org.jalnorix.amilia.ui.screens

internal data class KindergartenStats(
    val today: Int,
    val present: Int,
    val absent: Int,
    val sick: Int,
    val late: Int,
    val vacation: Int,
    val fees: Int,
    val clothes: Int
)
