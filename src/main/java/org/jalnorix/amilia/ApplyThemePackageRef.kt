/*
 * Callable reference that forwards one String to RootViewModel.applyThemePackage on the bound
 * receiver; arity 1 and descriptor "(Ljava/lang/String;)V" describe that target.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class ApplyThemePackageRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "applyThemePackage",
    "applyThemePackage(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (receiver as RootViewModel).applyThemePackage(p1)
    }
}
