/*
 * Zero-argument callable bound to a RootViewModel; invoke calls logout on that receiver and
 * returns nothing, matching the "()V" descriptor.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class LogoutRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    RootViewModel::class.java,
    "logout",
    "logout()V",
    0
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as RootViewModel).logout()
    }
}
