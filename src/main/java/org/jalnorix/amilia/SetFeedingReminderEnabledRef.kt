/*
 * One-argument callable bound to a RootViewModel that passes a Boolean to
 * setFeedingReminderEnabled; "Z" in the descriptor is the primitive boolean parameter, and nothing
 * is returned.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SetFeedingReminderEnabledRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "setFeedingReminderEnabled",
    "setFeedingReminderEnabled(Z)V",
    0
),
    Function1<Boolean, Any?> {
    override fun invoke(p1: Boolean) {
        (receiver as RootViewModel).setFeedingReminderEnabled(p1)
    }
}
