/*
 * Keeps one shared composable label, drawing a fixed Cyrillic Text, for a Row-scoped slot.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSubjectPickerScreenKt {
    val logoutSwitch: @Composable
    (RowScope.() -> Unit) =
        { Text("Изход / смяна на акаунт") }
}
