/*
 * Zero-argument callable bound to a RootViewModel; each invoke calls clearThemePackage on it, and
 * the name and "()V" descriptor passed to the base identify that method.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class ClearThemePackageRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    0,
    receiver,
    RootViewModel::class.java,
    "clearThemePackage",
    "clearThemePackage()V",
    0
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as RootViewModel).clearThemePackage()
    }
}
