/*
 * One-argument callable bound to a RootViewModel that passes a Long to selectSubject; descriptor
 * "(J)V" records a primitive long parameter and no return value.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SelectSubjectRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "selectSubject",
    "selectSubject(J)V",
    0
),
    Function1<Long, Any?> {
    override fun invoke(p1: Long) {
        (receiver as RootViewModel).selectSubject(p1)
    }
}
