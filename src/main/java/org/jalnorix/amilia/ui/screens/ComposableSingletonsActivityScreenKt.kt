/*
 * Holds the activity screen's fixed texts as RowScope composable lambdas, each created once with
 * the object and reused rather than rebuilt on each recomposition. Walking and playing each have
 * separate start and stop labels, so a caller picks one lambda per state.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsActivityScreenKt {
    internal val back: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    internal val stopWalk: @Composable RowScope.() -> Unit = {
        Text("Стоп разходка")
    }

    internal val startWalk: @Composable RowScope.() -> Unit = {
        Text("Старт разходка")
    }

    internal val stopPlay: @Composable RowScope.() -> Unit = {
        Text("Стоп игра")
    }

    internal val startPlay: @Composable RowScope.() -> Unit = {
        Text("Старт игра")
    }

    /**
     * Unlike the other labels, this one has no RowScope receiver, so it fits where a plain
     * composable is expected.
     */
    internal val activityNote: @Composable () -> Unit = {
        Text("Какво беше? футбол, танци, тренировка…")
    }
}
