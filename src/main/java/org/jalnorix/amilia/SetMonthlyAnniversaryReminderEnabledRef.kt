/*
 * One-argument callable bound to a RootViewModel that forwards a Boolean to
 * setMonthlyAnniversaryReminderEnabled; the name and "(Z)V" descriptor given to the base must
 * match that method exactly.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SetMonthlyAnniversaryReminderEnabledRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "setMonthlyAnniversaryReminderEnabled",
    "setMonthlyAnniversaryReminderEnabled(Z)V",
    0
),
    Function1<Boolean, Any?> {
    override fun invoke(p1: Boolean) {
        (receiver as RootViewModel).setMonthlyAnniversaryReminderEnabled(p1)
    }
}
