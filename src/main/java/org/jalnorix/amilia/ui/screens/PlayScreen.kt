/*
 * Starts or stops a "play" interval and lists recent play events. The first open interval of type
 * "play" in state.openIntervals decides which form is drawn: a stop form with an end time, or a
 * start form with a note and a start time. Both actions clear the error, then pass a timestamp
 * built by dateTimeOrNow. The history is the newest 40 play events, grouped by date text.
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

// The play counterpart of WalkScreen: one open "play" interval is either stopped or started here.
@Composable
fun PlayScreen(
    state: RootUiState,
    onNavigateBack: () -> Unit,
    onStartPlay: (String, String) -> Unit,
    onStopPlay: (String) -> Unit,
    onDismissError: () -> Unit,
) {
    // Only the first matching open interval is used, so any further open "play" intervals never
    // show here.
    val openActivity = state.openIntervals.firstOrNull { it.eventType == "play" }
    // remember has no key, so the note keeps the value it had at the first composition. It does
    // not refill when openActivity later appears or changes.
    var noteText by remember { mutableStateOf(openActivity?.noteText.orEmpty()) }
    var activityDate by remember { mutableStateOf(currentDateInput()) }
    var activityTime by remember { mutableStateOf(currentTimeInput()) }
    // The start and end pickers hold separate state, so editing one never moves the other.
    var endDate by remember { mutableStateOf(currentDateInput()) }
    var endTime by remember { mutableStateOf(currentTimeInput()) }
    // Sorting before take(40) keeps the newest 40 by startsAt rather than the first 40 in list
    // order.
    val events = state.recentEvents.filter { it.eventType == "play" }.sortedByDescending { it.startsAt }.take(40)
    // Keys are the first ten characters of startsAt, ordered descending as text, so the greatest
    // key comes first.
    val grouped = events.groupBy { it.startsAt.take(10) }.toSortedMap(compareByDescending { it })

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(
            onClick = onNavigateBack,
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
        ) { BackButtonLabel() }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Игра", style = MaterialTheme.typography.headlineSmall)
                if (openActivity != null) {
                    // Shows the last eight characters of startedAt, next to the elapsed label
                    // computed from the same value.
                    Text("Активна игра от ${openActivity.startedAt.takeLast(8)} · ${elapsedLabel(openActivity.startedAt)}")
                    DateTimeSection("Край на играта", endDate, endTime, { endDate = it }, { endTime = it }) {
                        endDate = currentDateInput(); endTime = currentTimeInput()
                    }
                    // Only the end time is sent; which interval is closed is left to the
                    // onStopPlay handler.
                    Button(modifier = Modifier.fillMaxWidth(), onClick = { onDismissError(); onStopPlay(dateTimeOrNow(endDate, endTime)) }) {
                        Text("Стоп игра")
                    }
                } else {
                    OutlinedTextField(value = noteText, onValueChange = { noteText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка (по желание)") })
                    DateTimeSection("Начало на играта", activityDate, activityTime, { activityDate = it }, { activityTime = it }) {
                        activityDate = currentDateInput(); activityTime = currentTimeInput()
                    }
                    // The note is passed as typed, blank included, along with the chosen start
                    // time.
                    Button(modifier = Modifier.fillMaxWidth(), onClick = { onDismissError(); onStartPlay(noteText, dateTimeOrNow(activityDate, activityTime)) }) {
                        Text("Старт игра")
                    }
                }
                // Shown under whichever form is active; it is cleared by the next start or stop
                // tap.
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }

        ActivityHistoryCard(
            title = "Последни игри",
            events = events,
            grouped = grouped,
        )
        Spacer(modifier = Modifier.height(32.dp))
    }
}
