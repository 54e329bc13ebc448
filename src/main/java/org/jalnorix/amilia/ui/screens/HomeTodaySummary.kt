/*
 * Holds five ready-made text lines for sleep, feeding, walk, play and care.
 */
package org.jalnorix.amilia.ui.screens

data class HomeTodaySummary(
    val sleepLine: String,
    val feedingLine: String,
    val walkLine: String,
    val playLine: String,
    val careLine: String
)
