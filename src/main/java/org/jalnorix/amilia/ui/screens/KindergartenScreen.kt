/*
 * Renders the kindergarten screen and turns each preset choice into a plain-text "note" event.
 * kindergartenNote builds a first line that starts with "Градина:" and then "Key: value" lines.
 * kindergartenEvents picks notes back out by that prefix, and kindergartenStats counts them by
 * reading the same keys through recordLine. KindergartenScreen recomputes the list and the counts
 * from state.recentEvents on every recomposition. Saving goes out through onSaveDatedNote, so the
 * form holds only local draft state.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.RootUiState
import org.jalnorix.amilia.ui.ScreenMode

/**
 * Each preset is a title, a record type and a status, and kindergartenStats counts by exactly
 * these type and status strings. "Такса" and "Дрехи / нужда" share the status "need", so they can
 * only be told apart by type.
 */
internal val kindergartenPresets = listOf(
    KindergartenPreset("Присъства", "attendance", "present"),
    KindergartenPreset("Отсъства", "attendance", "absent"),
    KindergartenPreset("Закъснение", "attendance", "late"),
    KindergartenPreset("Болен", "sick", "sick"),
    KindergartenPreset("Ваканция", "vacation", "vacation"),
    KindergartenPreset("Такса", "fee", "need"),
    KindergartenPreset("Дрехи / нужда", "clothes", "need"),
)

// The first line carries the prefix that the home module counts; type and status are stored as keys.
internal fun kindergartenNote(preset: KindergartenPreset, note: String, amount: String): String = buildList {
    // Example: preset "Такса" with amount " 20 " and a blank note gives "Градина: Такса\nТип:
    // fee\nСтатус: need\nСума: 20".
    add("Градина: ${preset.title}")
    add("Тип: ${preset.recordType}")
    add("Статус: ${preset.status}")
    // The amount is written for any preset whenever it is non-blank, not only for "fee"; the
    // screen just hides the field for other presets.
    amount.trim().takeIf { it.isNotBlank() }?.let { add("Сума: $it") }
    note.trim().takeIf { it.isNotBlank() }?.let { add("Бележка: $it") }
}.joinToString("\n")

// Kindergarten notes are the notes with the same prefixes as the home module's counter.
internal fun kindergartenEvents(events: List<EventEntity>): List<EventEntity> = events
    .filter { event -> event.eventType == "note" && listOf("Градина:", "Детска градина:").any { event.noteText.orEmpty().startsWith(it) } }
    .sortedByDescending { it.startsAt }

/**
 * Every count is taken over the already-filtered kindergarten notes, so notes of other screens
 * never reach a bucket.
 */
internal fun kindergartenStats(events: List<EventEntity>): KindergartenStats {
    val notes = kindergartenEvents(events)
    // Matches the whole value returned for "Статус". A note under the "Детска градина:" prefix
    // without such a line counts toward today but toward no status.
    fun status(value: String) = notes.count { recordLine(it.noteText.orEmpty(), "Статус") == value }
    // Fees and clothes are counted by type because both presets store the same "need" status.
    fun type(value: String) = notes.count { recordLine(it.noteText.orEmpty(), "Тип") == value }
    // today compares each note's display day key with todayDate(), so it counts kindergarten notes
    // of any kind dated today.
    return KindergartenStats(
        today = notes.count { eventDisplayDayKey(it) == todayDate() },
        present = status("present"),
        absent = status("absent"),
        sick = status("sick"),
        late = status("late"),
        vacation = status("vacation"),
        fees = type("fee"),
        clothes = type("clothes"),
    )
}

/**
 * Saving clears onDismissError first, then passes the built note text, the chosen date and time,
 * ScreenMode.KINDERGARTEN and the "kindergarten" tag. Afterwards only the note and amount are
 * reset; the preset, date and time stay for the next entry.
 */
@Composable
fun KindergartenScreen(
    state: RootUiState,
    onNavigateBack: () -> Unit,
    onSaveDatedNote: (String, String, ScreenMode, String) -> Unit,
    onDismissError: () -> Unit,
) {
    // The draft is held in remember, so it lives only while this screen stays in the composition.
    var selected by remember { mutableStateOf(kindergartenPresets.first()) }
    var note by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(currentDateInput()) }
    var time by remember { mutableStateOf(currentTimeInput()) }
    // Both values derive from state.recentEvents, so only events present in that list appear or
    // are counted.
    val records = kindergartenEvents(state.recentEvents)
    val stats = kindergartenStats(state.recentEvents)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(onClick = onNavigateBack, shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { BackButtonLabel() }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Детска градина", style = MaterialTheme.typography.headlineSmall)
                Text("Днес: ${stats.today} · Присъствия: ${stats.present} · Отсъствия: ${stats.absent}")
                Text("Болест: ${stats.sick} · Закъснения: ${stats.late} · Ваканция: ${stats.vacation}")
                Text("Такси: ${stats.fees} · Дрехи: ${stats.clothes}")
            }
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Нов запис", style = MaterialTheme.typography.titleMedium)
                // Seven presets in pairs give rows of 2, 2, 2 and 1.
                kindergartenPresets.chunked(2).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { preset ->
                            if (preset == selected) {
                                // The selected preset is drawn as a filled Button and the others
                                // as outlined ones; both set selected on click.
                                Button(onClick = { selected = preset }, modifier = Modifier.weight(1f), shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { Text(preset.title) }
                            } else {
                                OutlinedButton(onClick = { selected = preset }, modifier = Modifier.weight(1f), shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder()) { Text(preset.title) }
                            }
                        }
                        // Fills the empty half of the last single-preset row, so its button keeps
                        // the same width as the others.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                // The amount field is shown only for "fee", but its text stays in state when
                // another preset is picked.
                if (selected.recordType == "fee") {
                    OutlinedTextField(value = amount, onValueChange = { amount = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Сума") })
                }
                OutlinedTextField(value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка (по желание)") })
                // The trailing lambda resets date and time to the current moment.
                DateTimeSection("Кога", date, time, { date = it }, { time = it }) {
                    date = currentDateInput(); time = currentTimeInput()
                }
                // The button is disabled while state.isSaving, and its label switches to the
                // saving text.
                Button(
                    onClick = {
                        onDismissError()
                        onSaveDatedNote(kindergartenNote(selected, note, amount), dateTimeOrNow(date, time), ScreenMode.KINDERGARTEN, "kindergarten")
                        note = ""; amount = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isSaving,
                ) { Text(if (state.isSaving) "Записване…" else "Запази") }
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }

        // The history is grouped by the same display day key that the "today" count uses.
        ChildLifeHistoryCard("Последни записи за градина", records, records.groupBy { eventDisplayDayKey(it) })
        Spacer(Modifier.height(32.dp))
    }
}
