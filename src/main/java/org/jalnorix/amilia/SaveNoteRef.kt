/*
 * One-argument callable bound to a RootViewModel that forwards its String to saveNote; arity 1 and
 * the "(Ljava/lang/String;)V" descriptor match the invoke below.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class SaveNoteRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "saveNote",
    "saveNote(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (receiver as RootViewModel).saveNote(p1)
    }
}
