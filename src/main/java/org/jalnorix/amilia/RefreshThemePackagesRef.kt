/*
 * Zero-argument callable bound to a RootViewModel; invoke calls refreshThemePackages, and the name
 * and descriptor given to the base must stay in step with that method.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class RefreshThemePackagesRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    RootViewModel::class.java,
    "refreshThemePackages",
    "refreshThemePackages()V",
    0
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as RootViewModel).refreshThemePackages()
    }
}
