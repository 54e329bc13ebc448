/*
 * One-argument callable bound to a RootViewModel; invoke passes its Boolean to
 * setSleepReminderEnabled, and arity 1 with descriptor "(Z)V" describe that single boolean
 * parameter.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SetSleepReminderEnabledRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "setSleepReminderEnabled",
    "setSleepReminderEnabled(Z)V",
    0
),
    Function1<Boolean, Any?> {
    override fun invoke(p1: Boolean) {
        (receiver as RootViewModel).setSleepReminderEnabled(p1)
    }
}
