/*
 * Renders the activity screen from a RootUiState snapshot and reports every user action through
 * the callbacks passed in, so it keeps no data of its own apart from the draft note text. Each
 * composition totals today's walk and play minutes from recent events, picks start or stop buttons
 * from the open intervals, and lists the latest activity entries. Notes typed here are saved with
 * an "Активност:" prefix. The list filter and ActivityRow both test for that prefix, so a saved
 * note shows up again as an activity entry. Durations are formatted as hours and minutes by
 * formatActivityMinutes.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.RootUiState
import org.jalnorix.amilia.ui.ScreenMode

@Composable
fun ActivityScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onStartWalk: (String, String?) -> Unit,
    onStopWalk: (String?) -> Unit,
    onStartPlay: (String, String?) -> Unit,
    onStopPlay: (String?) -> Unit,
    onSaveDatedNote: (String, String?, ScreenMode, String) -> Unit,
    onDismissError: () -> Unit
) {
    // Today's date is read once per composition, so both daily totals below use the same day.
    val today = todayDate()
    // Each walk event contributes whatever overlapMinutesForDay returns for today, and sumOf adds
    // those values into an Int.
    val walkToday = state.recentEvents
        .filter { it.eventType == "walk" }
        .sumOf { overlapMinutesForDay(it, today) }
    val playToday = state.recentEvents
        .filter { it.eventType == "play" }
        .sumOf { overlapMinutesForDay(it, today) }

    // Walk and play intervals plus notes saved from this screen
    val activities = state.recentEvents
        .filter {
            // The prefix test must match the text written by the add button below. A note saved
            // without it would not appear in this list.
            it.eventType == "walk" ||
                it.eventType == "play" ||
                it.noteText.orEmpty().startsWith("Активност:")
        }
        .sortedByDescending { it.startsAt }
        .take(40)

    // Any open interval of a type switches that type's button from start to stop. The two flags
    // are independent, so a walk and play can both be running.
    val isWalking = state.openIntervals.any { it.eventType == "walk" }
    val isPlaying = state.openIntervals.any { it.eventType == "play" }

    // The draft survives recomposition through remember, but it lives only in this composable and
    // is not part of RootUiState.
    var activityNote by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Button(
            onClick = onBack,
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
            content = ComposableSingletonsActivityScreenKt.back
        )

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Активност", style = MaterialTheme.typography.headlineSmall)
                Text(
                    text = "Днес: разходка ${formatActivityMinutes(walkToday)} · игра/спорт ${formatActivityMinutes(playToday)}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (isWalking) {
                        // Stopping a walk passes null as its only argument.
                        Button(
                            onClick = { onStopWalk(null) },
                            modifier = Modifier.weight(1f),
                            shape = trackerButtonShape(),
                            colors = trackerButtonColors(),
                            border = trackerButtonBorder(),
                            content = ComposableSingletonsActivityScreenKt.stopWalk
                        )
                    } else {
                        // Starting a walk passes an empty string and null. The stop branch above
                        // replaces this button while a walk is open.
                        Button(
                            onClick = { onStartWalk("", null) },
                            modifier = Modifier.weight(1f),
                            shape = trackerButtonShape(),
                            colors = trackerButtonColors(),
                            border = trackerButtonBorder(),
                            content = ComposableSingletonsActivityScreenKt.startWalk
                        )
                    }
                    if (isPlaying) {
                        Button(
                            onClick = { onStopPlay(null) },
                            modifier = Modifier.weight(1f),
                            shape = trackerButtonShape(),
                            colors = trackerButtonColors(),
                            border = trackerButtonBorder(),
                            content = ComposableSingletonsActivityScreenKt.stopPlay
                        )
                    } else {
                        // Starting play mirrors the walk button: an empty string and null, and it
                        // is shown only while no play interval is open.
                        Button(
                            onClick = { onStartPlay("", null) },
                            modifier = Modifier.weight(1f),
                            shape = trackerButtonShape(),
                            colors = trackerButtonColors(),
                            border = trackerButtonBorder(),
                            content = ComposableSingletonsActivityScreenKt.startPlay
                        )
                    }
                }
            }
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Добави спорт / движение", style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(
                    value = activityNote,
                    onValueChange = { activityNote = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletonsActivityScreenKt.activityNote
                )
                // The button first calls onDismissError so an old message is cleared before the
                // new save. It then trims the input and clears the field before calling back.
                // Blank input is saved under a default title, so the stored note is never just the
                // bare prefix. The date and time inputs pass through dateTimeStringOrNull, and the
                // callback parameter accepts null.
                Button(
                    onClick = {
                        onDismissError()
                        val text = activityNote.trim()
                        activityNote = ""
                        onSaveDatedNote(
                            "Активност: ${if (text.isBlank()) "Спорт / движение" else text}",
                            dateTimeStringOrNull(currentDateInput(), currentTimeInput()),
                            ScreenMode.ACTIVITY,
                            "activity"
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isSaving,
                    shape = trackerButtonShape(),
                    colors = trackerButtonColors(),
                    border = trackerButtonBorder()
                ) { Text(if (state.isSaving) "Записване…" else "Добави активност") }
            }
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Последна активност", style = MaterialTheme.typography.titleLarge)
                // The empty-state text and the forEach are independent. With no activities only
                // the text shows, and otherwise only the rows.
                if (activities.isEmpty()) {
                    Text("Още няма активност.", color = MaterialTheme.colorScheme.secondary)
                }
                activities.forEach { ActivityRow(it) }
            }
        }

        state.errorMessage?.let {
            // The same message slot shows both outcomes: the exact string "Записано" is drawn in
            // the primary color, and any other message in the error color.
            val color = if (it == "Записано") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            Text(text = it, color = color)
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Shows one event as a card with a title line and a secondary line of start time and duration.
 */
@Composable
private fun ActivityRow(entity: EventEntity) {
    TrackerCard(
        modifier = Modifier.fillMaxWidth(),
        backgroundColor = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // For a prefixed note the title is the text after the first colon. For example,
            // "Активност: Бягане" becomes "Бягане". Other events fall back to eventTypeLabel for
            // their type.
            val title = if (entity.noteText.orEmpty().startsWith("Активност:")) {
                entity.noteText.orEmpty().substringAfter(':').trim()
            } else {
                eventTypeLabel(entity.eventType)
            }
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // An open event has no endsAt, so its duration becomes an empty string. The isNotBlank
            // filter then drops it, so no trailing " · " separator is left.
            Text(
                listOf(
                    cleanHistoryTime(entity.startsAt),
                    entity.endsAt?.let { durationLabel(entity.startsAt, it) }.orEmpty()
                ).filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Splits minutes into whole hours and the remainder, and leaves out the hour part when it is zero.
 * For example, 135 gives h = 2 and m = 15, which becomes "2ч 15м". 45 gives "45м", and 0 gives
 * "0м".
 */
private fun formatActivityMinutes(mins: Int): String {
    val h = mins / 60
    val m = mins % 60
    return if (h > 0) "${h}ч ${m}м" else "${m}м"
}
