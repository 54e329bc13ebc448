/*
 * Two-argument callable bound to a RootViewModel that passes both Strings, in order, to login; the
 * descriptor lists two String parameters and no return value.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class LoginRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    2,
    receiver,
    RootViewModel::class.java,
    "login",
    "login(Ljava/lang/String;Ljava/lang/String;)V",
    0
),
    Function2<String, String, Any?> {
    override fun invoke(p1: String, p2: String) {
        (receiver as RootViewModel).login(p1, p2)
    }
}
