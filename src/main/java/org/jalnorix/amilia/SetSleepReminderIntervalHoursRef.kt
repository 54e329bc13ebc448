/*
 * One-argument callable bound to a RootViewModel that forwards an Int to
 * setSleepReminderIntervalHours; the value passes through with no range check, matching the "(I)V"
 * descriptor.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SetSleepReminderIntervalHoursRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "setSleepReminderIntervalHours",
    "setSleepReminderIntervalHours(I)V",
    0
),
    Function1<Int, Any?> {
    override fun invoke(p1: Int) {
        (receiver as RootViewModel).setSleepReminderIntervalHours(p1)
    }
}
