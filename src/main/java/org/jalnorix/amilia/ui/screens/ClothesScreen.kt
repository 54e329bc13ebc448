/*
 * Shows a child's clothes records, kept as note events, as a newest-first list, with a separate
 * form for adding one. ClothesScreen picks the matching events out of state.recentEvents. A local
 * flag then switches between the list of ClothesRow cards and ClothesAddCard, and saving closes
 * the form again. The form builds a labelled multi-line note with buildClothesNote and hands it up
 * through onSaveDatedNote, together with the parsed time, ScreenMode.CLOTHES and the "clothes"
 * source. ClothesRow reads the same labels back out of the note for display.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.RootUiState
import org.jalnorix.amilia.ui.ScreenMode

@Composable
fun ClothesScreen(
    state: RootUiState,
    onNavigateBack: () -> Unit,
    onSaveDatedNote: (String, String?, ScreenMode, String) -> Unit,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
    onDismissError: () -> Unit,
) {
    // Held with remember, so it survives recomposition but starts false again whenever the screen
    // re-enters composition; it alone decides whether the list or the add form is shown.
    var showAddForm by remember { mutableStateOf(false) }
    val stage = nativeChildStageForSubject(state.selectedSubject)
    // Clothes are note events marked by the note prefix or by meta, newest first.
    val clothes = state.recentEvents
        .filter { event -> event.eventType == "note" && (event.noteText.orEmpty().startsWith("Дрехи:") || metaText(event, "source_screen") == "clothes") }
        .sortedByDescending { it.startsAt }

    // Notes saved from ClothesAddCard always begin with "Дрехи: " because buildClothesNote writes
    // that line first, so they pass the filter above through the prefix alone.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(
            onClick = onNavigateBack,
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
        ) { BackButtonLabel() }
        // The count covers every matching record, so with 95 clothes notes it reads 95 while the
        // list renders only 80. The hero action is hidden while the form is open, and dismissing
        // only closes the form.
        SharedModuleHeroCard(
            title = "Дрехи",
            stageTitle = stage,
            statLabel = "Записи",
            statValue = clothes.size.toString(),
            description = "Размери, сезонни нужди и покупки. Първо виждаш списъка; добавянето е отделно.",
            showAction = !showAddForm,
            onDismiss = { showAddForm = false },
            onAction = { showAddForm = true },
        )
        if (showAddForm) {
            // onSave closes the form before forwarding, so the list returns at once whatever the
            // save's outcome; the card leaves composition, its typed values are dropped, and a
            // failure shows only through state.errorMessage below.
            ClothesAddCard(
                state = state,
                onDismissError = onDismissError,
                onSave = { note, occurredAt, mode, source ->
                    showAddForm = false
                    onSaveDatedNote(note, occurredAt, mode, source)
                },
            )
        } else {
            TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Всички дрехи", style = MaterialTheme.typography.titleLarge)
                    if (clothes.isEmpty()) {
                        Text("Няма записи за дрехи за този профил.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // Only the 80 newest records get a row, and rows are not keyed, so Compose
                    // matches them by position.
                    clothes.take(80).forEach { ClothesRow(it, onUpdateEvent, onDeleteEvent) }
                }
            }
        }
        // Sits under both the list and the form, so an error from a save that already closed the
        // form is still visible.
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * The title falls back to childLifeRecordView's title when the "Дрехи" line gives a blank value,
 * as for a save with a size but an empty item, whose note starts with a bare "Дрехи: ", or for
 * records found only through meta.
 */
@Composable
private fun ClothesRow(
    event: EventEntity,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
) {
    val note = event.noteText.orEmpty()
    TrackerCard(modifier = Modifier.fillMaxWidth(), backgroundColor = MaterialTheme.colorScheme.surfaceVariant) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(recordLine(note, "Дрехи").ifBlank { childLifeRecordView(event).title }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Size and day header are joined with " · " after blanks are dropped, so a record
            // without a size shows only the day, with no stray separator.
            Text(
                listOf(recordLine(note, "Размер"), dayHeader(eventDisplayDayKey(event))).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            recordLine(note, "Бележка").takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            ChildLifeCanonicalActions(event, onUpdateEvent, onDeleteEvent)
        }
    }
}

/**
 * All fields live in remember inside this card, so they start over each time the form is opened,
 * with date and time taken from currentDateInput and currentTimeInput.
 */
@Composable
private fun ClothesAddCard(
    state: RootUiState,
    onDismissError: () -> Unit,
    onSave: (String, String?, ScreenMode, String) -> Unit,
) {
    var item by remember { mutableStateOf("") }
    var size by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(currentDateInput()) }
    var time by remember { mutableStateOf(currentTimeInput()) }

    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Добави дреха или нужда", style = MaterialTheme.typography.titleLarge)
            // A preset only fills an empty item and never overwrites typed text: tapping Обувки
            // and then Яке leaves Обувки.
            SharedPresetStrip("Бързо", clothesPresets()) { preset -> if (item.isBlank()) item = preset.title }
            OutlinedTextField(value = item, onValueChange = { item = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Какво") }, singleLine = true)
            OutlinedTextField(value = size, onValueChange = { size = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Размер") }, singleLine = true)
            OutlinedTextField(value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка") })
            DateTimeSection(
                title = "Кога",
                date = date,
                time = time,
                onDateChange = { date = it },
                onTimeChange = { time = it },
                onNow = {
                    date = currentDateInput()
                    time = currentTimeInput()
                },
            )
            // onDismissError runs first so an old error is cleared before the new save. The button
            // needs a non-blank trimmed item or size and is disabled while state.isSaving is true.
            // The time goes as dateTimeStringOrNull gives it, possibly null, and "clothes" is the
            // string the list filter compares with the source_screen meta.
            Button(
                onClick = {
                    onDismissError()
                    onSave(buildClothesNote(item, size, note), dateTimeStringOrNull(date, time), ScreenMode.CLOTHES, "clothes")
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSaving && (item.trim().isNotBlank() || size.trim().isNotBlank()),
                shape = trackerButtonShape(),
                colors = trackerButtonColors(),
                border = trackerButtonBorder(),
            ) { Text("Запази") }
        }
    }
}

/**
 * Only each preset's title is used here, as the item text the strip fills in.
 */
private fun clothesPresets(): List<SharedModulePreset> = listOf(
    SharedModulePreset("shoes", "Обувки", ""),
    SharedModulePreset("jacket", "Яке", ""),
    SharedModulePreset("pants", "Панталон", ""),
    SharedModulePreset("season", "Сезонни дрехи", ""),
)

/**
 * Writes one "Label: value" line per field, joined by newlines; the item line is always written,
 * the others only when non-blank. Item " Яке ", empty size and note "зимно" give the two lines
 * "Дрехи: Яке" and "Бележка: зимно".
 */
private fun buildClothesNote(item: String, size: String, note: String): String = buildList {
    add("Дрехи: ${item.trim()}")
    size.trim().takeIf { it.isNotBlank() }?.let { add("Размер: $it") }
    note.trim().takeIf { it.isNotBlank() }?.let { add("Бележка: $it") }
}.joinToString("\n")
