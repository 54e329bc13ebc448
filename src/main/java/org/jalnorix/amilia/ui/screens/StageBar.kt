/*
 * Labelled integer value carried together with an integer total.
 */
package org.jalnorix.amilia.ui.screens

data class StageBar(
    val label: String,
    val value: Int,
    val total: Int,
)
