package org.jalnorix.amilia

import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import org.jalnorix.amilia.ui.RootUiState

internal class SyncPollingTask(
    private val activity: MainActivity,
    private val stateHolder: State<RootUiState>
) {
    suspend fun run() {
        val state = stateHolder.value
        // State is read once here; a later logout does not stop the loop, only cancellation does.
        if (!state.isLoggedIn || state.selectedSubjectId == null) return

        // Sync once a minute while logged in with a subject selected
        while (true) {
            // The delay comes first, so the first sync happens a minute after start.
            delay(60_000)
            activity.viewModel.syncNow()
        }
    }
}
