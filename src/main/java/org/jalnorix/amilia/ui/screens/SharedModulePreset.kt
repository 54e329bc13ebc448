/*
 * Value object holding a key together with a title and subtitle.
 */
package org.jalnorix.amilia.ui.screens

data class SharedModulePreset(
    val key: String,
    val title: String,
    val subtitle: String,
)
