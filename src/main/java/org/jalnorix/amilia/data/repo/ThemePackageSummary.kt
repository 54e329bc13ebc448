/*
 * Describes one theme entry; enabled defaults to true when not given.
 */
package org.jalnorix.amilia.data.repo

data class ThemePackageSummary(
    val id: String,
    val name: String,
    val file: String,
    val enabled: Boolean = true,
)
