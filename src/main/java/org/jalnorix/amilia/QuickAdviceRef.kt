/*
 * One-argument callable bound to a RootViewModel; invoke passes its String straight to
 * quickAdvice, and the base arguments record name, arity 1 and signature.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class QuickAdviceRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "quickAdvice",
    "quickAdvice(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (receiver as RootViewModel).quickAdvice(p1)
    }
}
