/*
 * One-argument callable bound to a RootViewModel that passes an Int to setAdvicePeriodDays; "(I)V"
 * in the descriptor is the primitive int parameter with no return value.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SetAdvicePeriodDaysRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "setAdvicePeriodDays",
    "setAdvicePeriodDays(I)V",
    0
),
    Function1<Int, Any?> {
    override fun invoke(p1: Int) {
        (receiver as RootViewModel).setAdvicePeriodDays(p1)
    }
}
