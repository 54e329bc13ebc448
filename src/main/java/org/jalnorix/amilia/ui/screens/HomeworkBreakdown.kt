/*
 * Holds counts of items in open, review and done states.
 */
package org.jalnorix.amilia.ui.screens

internal data class HomeworkBreakdown(
    val open: Int,
    val review: Int,
    val done: Int
) {
    /**
     * Recomputed on each read, so 2, 1 and 3 give 6.
     */
    val total: Int get() = open + review + done
}
