/*
 * One-argument callable bound to a RootViewModel that hands a ScreenMode to openScreen; the
 * descriptor names ScreenMode by its full JVM class path, so moving that class means updating it.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel
import org.jalnorix.amilia.ui.ScreenMode

internal class OpenScreenRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "openScreen",
    "openScreen(Lorg/jalnorix/amilia/ui/ScreenMode;)V",
    0
),
    Function1<ScreenMode, Any?> {
    override fun invoke(p1: ScreenMode) {
        (receiver as RootViewModel).openScreen(p1)
    }
}
