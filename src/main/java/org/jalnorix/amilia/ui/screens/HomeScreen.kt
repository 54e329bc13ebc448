/*
 * Builds the selected child's home screen as one lazy list. It holds a header with sync, three
 * fixed shortcuts, the running intervals, a today summary, one tile per enabled module and the
 * newest events. Everything shown is read from RootUiState, and taps only call the callbacks, each
 * clearing the current error first. A minute tick held here and a produceState loop in
 * ActiveIntervalCard make the time-relative texts recompose without new state from outside.
 * HomeTile, ActiveIntervalCard and HomeEventCard draw the single entries.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity
import org.jalnorix.amilia.ui.RootUiState
import org.jalnorix.amilia.ui.ScreenMode

/**
 * subject may be null. In that case the header shows an empty name, and the stage is whatever
 * nativeChildStageForSubject returns for null.
 */
@Composable
fun HomeScreen(
    state: RootUiState,
    onOpenScreen: (ScreenMode) -> Unit,
    onStopActiveInterval: (String) -> Unit,
    onSyncNow: () -> Unit,
    onDismissError: () -> Unit,
) {
    val subject = state.selectedSubject
    val stage = nativeChildStageForSubject(subject)
    // Moves once a minute so the "Последно преди …" lines of the tiles keep up with the clock.
    var elapsedTick by remember { mutableIntStateOf(0) }
    // Keyed by Unit, the loop starts once when the screen enters composition and stops when it
    // leaves. State changes never restart it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            // Each increment recomposes HomeScreen, because elapsedTick is read while the tiles
            // are built below, and so their status lines are rebuilt.
            elapsedTick++
        }
    }
    // One tile per module the child's stage offers and the settings leave on.
    val tools = enabledNativeModulesForSubject(subject, state.childModulePrefs).map { module ->
        ToolItem(module.emoji, module.title, module.subtitle, module.screenMode, nativeHomeLinesForModule(module, state.recentEvents, elapsedTick))
    }
    // The screens every stage reaches from here, whatever its modules.
    val quickActions = listOf(
        StageQuickAction("", "Хронология", "Всички записи", ScreenMode.TIMELINE),
        StageQuickAction("", "Настройки", "Модули, теми, известия", ScreenMode.SETTINGS),
        StageQuickAction("", "Профили", "Смяна на дете", ScreenMode.SUBJECT_PICKER),
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(subject?.displayName.orEmpty(), style = MaterialTheme.typography.headlineSmall)
                    // Null parts are dropped before joining, so with no subject or no age label
                    // only the stage label remains, with no trailing separator.
                    Text(listOfNotNull(stage.label, subject?.ageLabel).joinToString(" · "), color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelLarge)
                    // Disabled while a sync runs, so taps do not queue one sync after another.
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.isSyncing,
                        onClick = { onDismissError(); onSyncNow() },
                        shape = trackerButtonShape(),
                        colors = trackerButtonColors(),
                        border = trackerButtonBorder(),
                    ) { Text(if (state.isSyncing) "Синхронизиране…" else "Синхронизирай сега") }
                    state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                quickActions.forEach { action ->
                    HomeTile(action.emoji, action.title, action.subtitle, null, Modifier.weight(1f)) {
                        onDismissError()
                        onOpenScreen(action.screenMode)
                    }
                }
            }
        }
        // The heading and interval items are added only when something is running, so an idle
        // child gets no empty section.
        if (state.openIntervals.isNotEmpty()) {
            item { Text("Активни", style = MaterialTheme.typography.titleMedium) }
            // Called in the list's scope, so it adds its own items here. The open, stop and
            // dismiss callbacks are passed on to it.
            ActiveIntervalItemContent(state.openIntervals, onDismissError, onOpenScreen, onStopActiveInterval)
        }
        item {
            TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Днес", style = MaterialTheme.typography.titleMedium)
                    // One text is shown per line returned for the stage and the recent events. An
                    // empty result leaves only the heading.
                    nativeTodayOverviewLines(stage, state.recentEvents).forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
            }
        }
        // Two tiles a row; an odd last tile keeps half the width.
        items(tools.chunked(2)) { pair ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Five tools chunk into rows of 2, 2 and 1, and only the last row gets the spacer
                // below.
                pair.forEach { tool ->
                    HomeTile(tool.emoji, tool.title, tool.subtitle, tool.lastActivity, Modifier.weight(1f)) {
                        onDismissError()
                        onOpenScreen(tool.mode)
                    }
                }
                if (pair.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
        item { Text("Последни записи", style = MaterialTheme.typography.titleMedium) }
        // The empty card is added alongside the event call below, which then adds nothing.
        if (state.recentEvents.isEmpty()) {
            item { EmptyStateCard("Още няма записи", "Новите записи ще се появят тук.") }
        }
        // Only the first 20 recent events are listed. take returns all of them when there are
        // fewer.
        EventItemContent(state.recentEvents.take(20))
        item { Spacer(modifier = Modifier.height(32.dp)) }
    }
}

// A clickable card: emoji and title, the subtitle, and an optional status line.
@Composable
private fun HomeTile(emoji: String, title: String, subtitle: String, line: String?, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier, which carries the row weight, is extended with clickable, so the
    // whole card reacts to taps.
    TrackerCard(modifier = modifier.clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // trim drops the leading space when emoji is empty, as it is for the quick actions.
            // For example, "" and "Хронология" give "Хронология".
            Text("$emoji $title".trim(), style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
            // The status line is left out when line is null, which is always the case for the
            // quick actions.
            line?.let { Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

// A running interval on the home screen: its type, start and running time, with open and stop.
@Composable
internal fun ActiveIntervalCard(row: OpenIntervalEntity, onOpen: () -> Unit, onStop: () -> Unit) {
    // Re-read once a minute so the running time moves on.
    val elapsed by produceState(elapsedLabel(row.startedAt), row.startedAt) {
        // produceState starts from the label computed now and is keyed by startedAt. The loop
        // therefore restarts for a different interval and stops with the card.
        while (true) {
            delay(60_000L)
            // The label is refreshed only every 60 seconds, so the running time shown can lag the
            // clock by up to a minute.
            value = elapsedLabel(row.startedAt)
        }
    }
    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(eventTypeLabel(row.eventType), style = MaterialTheme.typography.titleMedium)
            Text("От ${timePart(row.startedAt)} · $elapsed")
            // A null or blank note shows no line at all.
            row.noteText?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall) }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onOpen, modifier = Modifier.weight(1f), shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder()) { Text("Отвори") }
                // Open and stop split the row equally, and this card only reports the taps through
                // its two lambdas.
                Button(onClick = onStop, modifier = Modifier.weight(1f), shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { Text("Стоп") }
            }
        }
    }
}

// One recent event: its type, day and time (with end and duration when it has an end), then its
// amount and note.
@Composable
internal fun HomeEventCard(event: EventEntity) {
    // The start is always shown. The end part is added only for a non-blank endsAt, so an open
    // event reads as day and time alone, while a finished one adds "– end · duration".
    val time = listOfNotNull(
        "${dayHeader(eventDisplayDayKey(event))} ${timePart(event.startsAt)}",
        event.endsAt?.takeIf { it.isNotBlank() }?.let { "– ${timePart(it)} · ${durationLabel(event.startsAt, it)}" },
    ).joinToString(" ")
    // Blank parts are filtered out before joining, so meta text alone shows without a dangling " ·
    // ". When both are blank, detail is empty and its line is skipped.
    val detail = listOf(eventMetaText(event), event.noteText.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(eventTypeLabel(event.eventType), style = MaterialTheme.typography.titleMedium)
            Text(time, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            // Long details are cut after three lines and end with an ellipsis.
            if (detail.isNotBlank()) Text(detail, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}
