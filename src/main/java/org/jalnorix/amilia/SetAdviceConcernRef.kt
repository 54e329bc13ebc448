/*
 * One-argument callable bound to a RootViewModel; invoke forwards its String to setAdviceConcern
 * unchanged, and the base arguments give that method's name and JVM signature.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SetAdviceConcernRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "setAdviceConcern",
    "setAdviceConcern(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (receiver as RootViewModel).setAdviceConcern(p1)
    }
}
