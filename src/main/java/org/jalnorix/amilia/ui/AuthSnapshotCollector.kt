/*
 * Reacts to each auth snapshot by copying its settings into the UI state and starting a repository
 * bootstrap when a token that has not been bootstrapped yet arrives. On logout it also resets the
 * view model's bootstrap bookkeeping. It writes straight into RootViewModel's shared fields, in
 * this order: logout reset, subject stream switch, UI state update, then bootstrap launch.
 */
package org.jalnorix.amilia.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.jalnorix.amilia.data.auth.AuthSnapshot

internal class AuthSnapshotCollector(
    private val viewModel: RootViewModel
) : FlowCollector<AuthSnapshot> {
    override suspend fun emit(snapshot: AuthSnapshot) {
        // A blank token, whether empty or whitespace-only, counts as logged out.
        val loggedIn = snapshot.token.isNotBlank()
        // Clearing lastBootstrapToken means the next non-blank token differs from it, even if it
        // equals the earlier token, so logging back in always bootstraps again.
        if (!loggedIn) {
            viewModel.bootstrapJob?.cancel()
            viewModel.bootstrapJob = null
            viewModel.lastBootstrapToken = ""
            viewModel.lastAutoSelectedSubjectId = null
            viewModel.lastForegroundSyncEpochMs = 0L
        }
        // Runs on every snapshot, logged in or not, and before the UI state is updated.
        viewModel.observeSubjectStreams(snapshot.selectedSubjectId)
        viewModel._uiState.value =
            viewModel._uiState.value.copy(
                isLoading = false,
                isLoggedIn = loggedIn,
                selectedSubjectId = snapshot.selectedSubjectId,
                themeMode = snapshot.themeMode,
                customThemeId = snapshot.customThemeId,
                customThemeName = snapshot.customThemeName,
                customThemeJson = snapshot.customThemeJson,
                reminderSettings = snapshot.reminderSettings,
                childModulePrefs = snapshot.childModulePrefs,
                screenMode =
                    viewModel.normalizeScreenMode(
                        current = viewModel._uiState.value.screenMode,
                        isLoggedIn = loggedIn,
                        selectedSubjectId = snapshot.selectedSubjectId
                    ),
                advicePeriodDays = viewModel.advicePeriodDays,
                adviceQuestion = viewModel.adviceQuestion
            )
        // Bootstrap again only when a new token shows up.
        if (loggedIn && snapshot.token != viewModel.lastBootstrapToken) {
            viewModel.lastBootstrapToken = snapshot.token
            // Cancelling the earlier run keeps at most one bootstrap job tracked in bootstrapJob.
            viewModel.bootstrapJob?.cancel()
            viewModel.bootstrapJob = viewModel.viewModelScope.launch {
                val result = viewModel.repository.bootstrap()
                // Only a failed Result touches the UI state, and a null exception message falls
                // back to fixed text.
                result.exceptionOrNull()?.let { e ->
                    viewModel._uiState.value =
                        viewModel._uiState.value
                            .copy(errorMessage = e.message ?: "Bootstrap failed")
                }
            }
        }
    }
}
