/*
 * One-argument callable bound to a RootViewModel that hands an Int to
 * setFeedingReminderIntervalHours unchanged; the value reaches the target without any range check
 * here.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SetFeedingReminderIntervalHoursRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "setFeedingReminderIntervalHours",
    "setFeedingReminderIntervalHours(I)V",
    0
),
    Function1<Int, Any?> {
    override fun invoke(p1: Int) {
        (receiver as RootViewModel).setFeedingReminderIntervalHours(p1)
    }
}
