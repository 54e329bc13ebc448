package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels repeat as separate vals with the same content, and each is one instance reused on every
 * recomposition.
 */
object `ComposableSingletons$ChildLifeSharedModulesKt` {
    internal val `lambda$963834164`: @Composable RowScope.() -> Unit = {
        Text("Списък")
    }

    internal val `lambda$2070353522`: @Composable RowScope.() -> Unit = {
        Text("Добави")
    }

    internal val `lambda$851809353`: @Composable RowScope.() -> Unit = {
        Text("Списък")
    }

    internal val `lambda$-1406322805`: @Composable RowScope.() -> Unit = {
        Text("Добави")
    }
}
