/*
 * Two-argument callable bound to a RootViewModel that passes a String and a Boolean to
 * setChildModuleEnabled in that order; the descriptor "(Ljava/lang/String;Z)V" fixes that
 * parameter order.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SetChildModuleEnabledRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    2,
    receiver,
    RootViewModel::class.java,
    "setChildModuleEnabled",
    "setChildModuleEnabled(Ljava/lang/String;Z)V",
    0
),
    Function2<String, Boolean, Any?> {
    override fun invoke(p1: String, p2: Boolean) {
        (receiver as RootViewModel).setChildModuleEnabled(p1, p2)
    }
}
