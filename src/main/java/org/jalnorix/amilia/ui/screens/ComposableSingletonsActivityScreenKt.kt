package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label lambda is created once here, so callers reuse the same instance on every
 * recomposition.
 */
object ComposableSingletonsActivityScreenKt {
    internal val `lambda$-535827606`: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    internal val `lambda$-858560254`: @Composable RowScope.() -> Unit = {
        Text("Стоп разходка")
    }

    internal val `lambda$951321611`: @Composable RowScope.() -> Unit = {
        Text("Старт разходка")
    }

    internal val `lambda$-1795444807`: @Composable RowScope.() -> Unit = {
        Text("Стоп игра")
    }

    internal val `lambda$-1960727422`: @Composable RowScope.() -> Unit = {
        Text("Старт игра")
    }

    /**
     * Unlike the others, this has no RowScope receiver, so it fits slots that take a plain
     * composable.
     */
    internal val `lambda$-839551516`: @Composable () -> Unit = {
        Text("Какво беше? футбол, танци, тренировка…")
    }
}
