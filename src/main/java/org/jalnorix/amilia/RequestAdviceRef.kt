/*
 * Zero-argument callable that calls requestAdvice on its receiver; the receiver is typed Any?, so
 * anything but a RootViewModel makes invoke throw ClassCastException.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class RequestAdviceRef(
    receiver: Any?
) : FunctionReferenceImpl(
    0,
    receiver,
    RootViewModel::class.java,
    "requestAdvice",
    "requestAdvice()V",
    0
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as RootViewModel).requestAdvice()
    }
}
