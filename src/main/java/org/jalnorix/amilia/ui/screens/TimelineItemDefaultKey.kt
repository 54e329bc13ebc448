/*
 * Key function that returns null for every item it receives.
 */
package org.jalnorix.amilia.ui.screens

private object TimelineItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
