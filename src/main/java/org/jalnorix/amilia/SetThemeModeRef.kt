/*
 * One-argument callable bound to a RootViewModel that forwards a String to setThemeMode; invoke
 * does no checking, so every string reaches the target unchanged.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SetThemeModeRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "setThemeMode",
    "setThemeMode(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (receiver as RootViewModel).setThemeMode(p1)
    }
}
