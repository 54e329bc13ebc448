/*
 * Shows a walk screen that either starts a walk with an optional note and start time, or stops the
 * open walk at a chosen end time, and lists recent walks grouped by day. All data comes from the
 * passed RootUiState, and only the form fields live as local remembered state. Every change leaves
 * through the callbacks. Each start or stop press first calls onDismissError and then the action,
 * so an old error is cleared before the new request.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.ui.RootUiState

@Composable
fun WalkScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onStartWalk: (String, String?) -> Unit,
    onStopWalk: (String?) -> Unit,
    onDismissError: () -> Unit,
) {
    // The first open interval with eventType "walk" picks the branch below; null means no walk is
    // running and the start form is shown.
    val openActivity = state.openIntervals.firstOrNull { it.eventType == "walk" }
    // remember has no key, so the note is seeded once and does not follow later changes to
    // openActivity.
    var noteText by remember { mutableStateOf(openActivity?.noteText.orEmpty()) }
    // Start and end fields are filled with the current date and time at first composition; the
    // reset lambdas passed to DateTimeSection refill them on demand.
    var activityDate by remember { mutableStateOf(currentDateInput()) }
    var activityTime by remember { mutableStateOf(currentTimeInput()) }
    var endDate by remember { mutableStateOf(currentDateInput()) }
    var endTime by remember { mutableStateOf(currentTimeInput()) }
    // Sorting compares startsAt as strings, so the newest 40 walks come first only if all
    // timestamps share one fixed-width format.
    val events = state.recentEvents.filter { it.eventType == "walk" }.sortedByDescending { it.startsAt }.take(40)
    // Grouped by day (first 10 chars of the timestamp), newest day first
    val grouped = events.groupBy { it.startsAt.take(10) }.toSortedMap(compareByDescending { it })

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(
            onClick = onBack,
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
        ) { Text("Назад") }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Разходка", style = MaterialTheme.typography.headlineSmall)
                if (openActivity != null) {
                    // takeLast(8) keeps only the trailing eight characters of startedAt, such as
                    // an "HH:mm:ss" tail.
                    Text("Активна разходка от ${openActivity.startedAt.takeLast(8)}")
                    DateTimeSection("Край на разходката", endDate, endTime, { endDate = it }, { endTime = it }) {
                        endDate = currentDateInput(); endTime = currentTimeInput()
                    }
                    // dateTimeStringOrNull can return null, and that null is passed to onStopWalk
                    // unchanged.
                    Button(modifier = Modifier.fillMaxWidth(), onClick = { onDismissError(); onStopWalk(dateTimeStringOrNull(endDate, endTime)) }) {
                        Text("Стоп разходка")
                    }
                } else {
                    OutlinedTextField(value = noteText, onValueChange = { noteText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка (по желание)") })
                    DateTimeSection("Начало на разходката", activityDate, activityTime, { activityDate = it }, { activityTime = it }) {
                        activityDate = currentDateInput(); activityTime = currentTimeInput()
                    }
                    Button(modifier = Modifier.fillMaxWidth(), onClick = { onDismissError(); onStartWalk(noteText, dateTimeStringOrNull(activityDate, activityTime)) }) {
                        Text("Start разходка")
                    }
                }
                // The error text appears under whichever branch is showing.
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }

        // The same capped list and its day grouping are handed over, so the card shows at most 40
        // walks.
        ActivityHistoryCard(
            title = "Последни разходки",
            events = events,
            grouped = grouped,
        )
        Spacer(modifier = Modifier.height(32.dp))
    }
}
