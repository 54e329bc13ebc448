/*
 * One-argument callable bound to a RootViewModel; invoke hands its String to untagGalleryItem, and
 * the base records that method's name, arity 1 and JVM descriptor.
 */
package org.jalnorix.amilia

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.jalnorix.amilia.ui.RootViewModel

internal class UntagGalleryItemRef(
    receiver: RootViewModel
) : FunctionReferenceImpl(
    1,
    receiver,
    RootViewModel::class.java,
    "untagGalleryItem",
    "untagGalleryItem(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (receiver as RootViewModel).untagGalleryItem(p1)
    }
}
