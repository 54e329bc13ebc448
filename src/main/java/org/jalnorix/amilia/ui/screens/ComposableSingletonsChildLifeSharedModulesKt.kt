package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is one instance, reused on every recomposition.
 */
object ComposableSingletonsChildLifeSharedModulesKt {
    internal val list: @Composable RowScope.() -> Unit = {
        Text("Списък")
    }

    internal val add: @Composable RowScope.() -> Unit = {
        Text("Добави")
    }
}
