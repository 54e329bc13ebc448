/*
 * Applies each combined subject snapshot to the UI state. When a logged-in user has no subject
 * selected and exactly one exists, it first auto-selects that subject. It then recomputes the
 * screen mode from the current state, whether any subjects exist, and whether the selected one is
 * still listed.
 */
package org.jalnorix.amilia.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SubjectSnapshotCollector(
    private val viewModel: RootViewModel
) : FlowCollector<RootViewModel.SubjectSnapshot> {
    override suspend fun emit(snapshot: RootViewModel.SubjectSnapshot) {
        // With exactly one subject and none selected, select it once.
        if (viewModel._uiState.value.isLoggedIn &&
            viewModel._uiState.value.selectedSubjectId == null &&
            snapshot.subjects.size == 1
        ) {
            val onlySubjectId = snapshot.subjects.first().serverId
            // The marker stops the same lone subject from being reselected on every emission, and
            // the auth collector clears it on logout.
            if (viewModel.lastAutoSelectedSubjectId != onlySubjectId) {
                viewModel.lastAutoSelectedSubjectId = onlySubjectId
                viewModel.selectSubject(onlySubjectId)
            }
        }
        // This is null when nothing is selected, otherwise whether the id is listed; for example,
        // selected 7 with subjects 3 and 5 gives false.
        val selectedExists =
            viewModel._uiState.value.selectedSubjectId?.let { id ->
                snapshot.subjects.any { it.serverId == id }
            }
        val currentState = viewModel._uiState.value
        viewModel._uiState.value =
            viewModel._uiState.value.copy(
                subjects = snapshot.subjects,
                selectedSubject = snapshot.subject,
                recentEvents = snapshot.events,
                recentFeedingEvents = snapshot.feedingEvents,
                recentSleepEvents = snapshot.sleepEvents,
                openIntervals = snapshot.openIntervals,
                growthRecords = snapshot.growth,
                screenMode =
                    viewModel.normalizeScreenMode(
                        current = currentState.screenMode,
                        isLoggedIn = currentState.isLoggedIn,
                        selectedSubjectId = currentState.selectedSubjectId,
                        hasAccessibleSubjects = snapshot.subjects.isNotEmpty(),
                        selectedSubjectExists = selectedExists
                    )
            )
    }
}
