/*
 * Renders the sleep tracker. The top card either shows the running sleep with a note field and an
 * end time that stops it, or a note field and a start time that start a new one. The bottom card
 * lists recent sleep events grouped by day. Typed values live in remembered local state and reach
 * the caller only through the start and stop callbacks, after the date and time inputs pass
 * through dateTimeStringOrNull. SleepHistoryRow draws one event of the list.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.RootUiState

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SleepScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onStartSleep: (String, String?) -> Unit,
    onStopSleep: (String?, String) -> Unit,
    onDismissError: () -> Unit,
) {
    // Only the first open interval of type sleep is used, so if several are open the others are
    // not shown; null selects the start branch.
    val activeSleep = state.openIntervals.firstOrNull { it.eventType == "sleep" }
    // The toddler stage only adds the preset note chips and changes two labels; the start and stop
    // flow is the same.
    val isToddler = nativeChildStageForSubject(state.selectedSubject) == NativeChildStage.TODDLER
    // The note starts from the running sleep's note whenever another sleep (or none) runs. The
    // other fields take their starting values on first composition only.
    var note by remember(activeSleep?.subjectEventKey) { mutableStateOf(activeSleep?.noteText ?: "") }
    // These four inputs use remember without keys, so they survive a sleep starting or stopping
    // and keep whatever the user last typed.
    var dateInput by remember { mutableStateOf(currentDateInput()) }
    var timeInput by remember { mutableStateOf(currentTimeInput()) }
    // The end date is computed once from the sleep that was running at first composition; a sleep
    // started later on this screen does not refresh it.
    var endDateInput by remember { mutableStateOf(datePart(activeSleep?.startedAt)) }
    var endTimeInput by remember { mutableStateOf(currentTimeInput()) }
    // distinctBy keeps the first copy of each localId, so rows from recentSleepEvents win over
    // duplicates from recentEvents. An event whose time does not parse sorts as 0L and drops to
    // the end before the 60-item cap.
    // Sleep events from both sources, newest first, grouped by day with the newest day first.
    val recentEvents = (state.recentSleepEvents + state.recentEvents.filter { it.eventType == "sleep" })
        .distinctBy { it.localId }
        .sortedByDescending { parseEventDateTime(it.endsAt ?: it.startsAt) ?: 0L }
        .take(60)
    // groupBy keeps the newest-first order inside each day, while toSortedMap orders the day keys
    // by reverse string comparison.
    val recentByDay = recentEvents
        .groupBy { eventDisplayDayKey(it) }
        .toSortedMap(compareByDescending { it })

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(
            onClick = onBack,
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
        ) { Text("← Назад") }
        TrackerCard(Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (isToddler) "Сън 1–3 г." else "Сън", style = MaterialTheme.typography.headlineSmall)
                if (activeSleep != null) {
                    Text("Върви сън", style = MaterialTheme.typography.titleMedium)
                    // takeLast(8) keeps the last eight characters of the start string, so a value
                    // ending in 22:15:00 shows as that time.
                    Text("От ${activeSleep.startedAt.takeLast(8)} · ${elapsedLabel(activeSleep.startedAt)}")
                    // This is the same note state that the start branch edits, re-seeded from the
                    // running sleep whenever its key changes.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Бележка") },
                    )
                    DateTimeSection(
                        title = "Край на съня",
                        date = endDateInput,
                        time = endTimeInput,
                        onDateChange = { endDateInput = it },
                        onTimeChange = { endTimeInput = it },
                        onNow = {
                            endDateInput = currentDateInput()
                            endTimeInput = currentTimeInput()
                        },
                    )
                    // onDismissError runs first so a stale message is cleared before the stop
                    // attempt, whose own failure can then show below. Note that the stop callback
                    // takes the time first and the note second, the reverse of the start callback.
                    Button(
                        onClick = {
                            onDismissError()
                            onStopSleep(dateTimeStringOrNull(endDateInput, endTimeInput), note)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Спри съня") }
                } else {
                    if (isToddler) {
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Tapping a chip replaces the whole note with the chip text rather
                            // than appending to it, so any typed text is lost.
                            listOf(
                                "Дневен сън",
                                "Трудно заспиване",
                                "Кратък сън",
                                "Събуди се плачейки",
                            ).forEach { chipNote ->
                                Button(
                                    onClick = { note = chipNote },
                                    modifier = Modifier.fillMaxWidth(0.48f),
                                    shape = trackerButtonShape(),
                                    colors = trackerButtonColors(),
                                    border = trackerButtonBorder(),
                                ) {
                                    Text(chipNote, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(if (isToddler) "Бележка за режима" else "Бележка") },
                    )
                    DateTimeSection(
                        title = "Начало на съня",
                        date = dateInput,
                        time = timeInput,
                        onDateChange = { dateInput = it },
                        onTimeChange = { timeInput = it },
                        onNow = {
                            dateInput = currentDateInput()
                            timeInput = currentTimeInput()
                        },
                    )
                    // The start time may be null when dateTimeStringOrNull rejects the inputs; the
                    // callback then receives null rather than a string.
                    Button(
                        onClick = {
                            onDismissError()
                            onStartSleep(note, dateTimeStringOrNull(dateInput, timeInput))
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Започни сън") }
                }
                // The error text sits after both branches, so a failure from either start or stop
                // appears in the same place.
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        TrackerCard(Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Последен сън", style = MaterialTheme.typography.titleMedium)
                // The placeholder appears only when both sources contributed no sleep events at
                // all.
                if (recentEvents.isEmpty()) {
                    Text(
                        "Още няма записан сън.",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Each day gets a header followed by its events, already ordered newest first.
                    recentByDay.forEach { (dayKey, events) ->
                        Text(
                            dayHeader(dayKey),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            events.forEach { event -> SleepHistoryRow(event, dayKey) }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Draws one history entry: the time text and optional note on the left, and a status word on the
 * right.
 */
@Composable
private fun SleepHistoryRow(
    event: EventEntity,
    dayKey: String,
) {
    TrackerCard(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take the free width so the status label stays at the
            // right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                // The start time always appears. The end part is added only for a non-blank
                // endsAt, so a start ending in 22:15:00 and an end ending in 06:40:00 give
                // "22:15:00 – 06:40:00 · " plus the durationLabel result. With no end,
                // filterNotNull drops the null and only the start time remains.
                val detail = listOf(
                    event.startsAt.takeLast(8),
                    event.endsAt?.takeIf { it.isNotBlank() }?.let { endsAt -> "– ${endsAt.takeLast(8)} · ${durationLabel(event.startsAt, endsAt)}" },
                ).filterNotNull().joinToString(" ")
                Text(detail, style = MaterialTheme.typography.bodyMedium)
                // A blank note is skipped entirely, and a long one is cut to a single line with an
                // ellipsis.
                event.noteText?.takeIf { it.isNotBlank() }?.let { note ->
                    Text(
                        note,
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The status depends only on endsAt: null or blank counts as running and any other
            // value as finished, matching the rule that hides the end part above.
            Text(
                if (event.endsAt.isNullOrBlank()) "Активен" else "Завършен",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
