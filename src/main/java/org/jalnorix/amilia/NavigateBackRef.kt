package org.jalnorix.amilia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

/**
 * Descriptor "()V" means no arguments and no return value, matching invoke() below.
 */
internal class NavigateBackRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    RootViewModel::class.java,
    "navigateBack",
    "navigateBack()V",
    0
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as RootViewModel).navigateBack()
    }
}
