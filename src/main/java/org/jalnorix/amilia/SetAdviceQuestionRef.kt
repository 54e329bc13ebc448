/*
 * One-argument callable forwarding a String to setAdviceQuestion; its receiver is typed Any? and
 * invoke casts it, so a receiver that is not a RootViewModel throws ClassCastException.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SetAdviceQuestionRef(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "setAdviceQuestion",
    "setAdviceQuestion(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (receiver as RootViewModel).setAdviceQuestion(p1)
    }
}
