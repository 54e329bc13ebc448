/*
 * Lists, adds and edits a child's places, each stored as a note event whose text is a block of
 * "Label: value" lines. PlacesScreen picks place notes out of the recent events and uses a local
 * flag to show either the list or the add form. The add form builds the text with buildPlaceNote
 * and passes it to the dated-note save callback. Each list row can open an edit panel that reads
 * the lines back with recordLine and sends the rebuilt buildEditedPlaceNote text through the
 * update callback. Saving, updating, deleting and errors are all handled by the caller through
 * RootUiState and the callbacks.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.RootUiState
import org.jalnorix.amilia.ui.ScreenMode

/**
 * Top-level screen; it only filters and lays out, and passes the caller's callbacks down to the
 * cards below.
 */
@Composable
fun PlacesScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onSaveDatedNote: (String, String?, ScreenMode, String) -> Unit,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
    onDismissError: () -> Unit
) {
    // Local to this composition; it starts on the list and is set back to false after a save, so a
    // saved place is followed by the list view.
    var showAddCard by remember { mutableStateOf(false) }
    // Only events already held in state.recentEvents can appear here; this screen does no loading
    // of its own.
    val allEvents = state.recentEvents
    // Place notes are either written in the "Място:" format or tagged with this screen as their source.
    val places = allEvents
        .filter { event -> event.eventType == "note" }
        .filter { event -> event.noteText.orEmpty().startsWith("Място:") || metaText(event, "source_screen") == "places" }
        .sortedByDescending { event -> event.startsAt }

    // The whole column scrolls as one non-lazy layout, so every rendered row (up to the 80 cap
    // below) is composed at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Button(onClick = onBack, shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) {
            Text("Назад в Стан")
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Места", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Адреси за детето. Не отварям външни карти за избор, защото адресът няма как да се върне обратно автоматично.",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons only flip showAddCard; leaving the add form this way drops its
                    // unsaved input, because its remembered fields leave composition.
                    Button(onClick = { showAddCard = false }, modifier = Modifier.weight(1f), shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) {
                        Text("Всички места")
                    }
                    Button(onClick = { showAddCard = true }, modifier = Modifier.weight(1f), shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) {
                        Text("Добави място")
                    }
                }
            }
        }

        // The add form and the list are never shown together.
        if (showAddCard) {
            // The flag is cleared before forwarding, so the list returns even while the caller is
            // still saving.
            PlaceAddCard(
                state = state,
                onDismissError = onDismissError,
                onSave = { noteText, dateTime, screenMode, sourceScreen ->
                    showAddCard = false
                    onSaveDatedNote(noteText, dateTime, screenMode, sourceScreen)
                }
            )
        } else {
            PlacesListCard(
                places = places,
                onUpdateEvent = onUpdateEvent,
                onDeleteEvent = onDeleteEvent
            )
        }

        // The error text appears under whichever card is visible; the add form clears it through
        // onDismissError before each save.
        state.errorMessage?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        Spacer(modifier = Modifier.height(32.dp))
    }
}

/**
 * Renders up to 80 place rows, or a placeholder when there are none.
 */
@Composable
private fun PlacesListCard(
    places: List<EventEntity>,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit
) {
    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Всички места", style = MaterialTheme.typography.titleLarge)
            if (places.isEmpty()) {
                Text("Няма записани места.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            }
            // The input is sorted newest first, so only the 80 most recent places are shown and
            // older ones are silently left out.
            places.take(80).forEach { event ->
                PlaceRow(
                    event = event,
                    onUpdateEvent = onUpdateEvent,
                    onDeleteEvent = onDeleteEvent
                )
            }
        }
    }
}

/**
 * One place card with canonical edit/delete actions and an inline edit panel that opens on demand.
 */
@Composable
private fun PlaceRow(
    event: EventEntity,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit
) {
    // Title, subtitle and detail lines all come from childLifeRecordView; this row only limits how
    // much of each is shown.
    val view = childLifeRecordView(event)
    // Rows are placed by position without key(), so keying on localId resets showEdit to closed
    // when a different event moves into this slot.
    var showEdit by remember(event.localId) { mutableStateOf(false) }
    TrackerCard(modifier = Modifier.fillMaxWidth(), backgroundColor = MaterialTheme.colorScheme.surfaceVariant) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(view.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (view.subtitle.isNotBlank()) Text(view.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // At most three detail lines, one text line each.
                    view.details.take(3).forEach { detail ->
                        Text(detail, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Delete goes straight to the callback; this row shows no confirmation step.
                ChildLifeCanonicalCornerActions(onEdit = { showEdit = true }, onDelete = { onDeleteEvent(event) })
            }
            if (showEdit) {
                PlaceEditPanel(
                    event = event,
                    onUpdateEvent = onUpdateEvent,
                    onDone = { showEdit = false }
                )
            }
        }
    }
}

/**
 * Inline editor that splits an existing place note into its fields and rewrites the whole note
 * text on save.
 */
@Composable
private fun PlaceEditPanel(
    event: EventEntity,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDone: () -> Unit
) {
    val noteText = event.noteText.orEmpty()
    // The name is the first line after its first colon, e.g. "Място: Градина 5" gives "Градина 5";
    // a first line without a colon is taken whole, because substringAfter then returns the full
    // string.
    var name by remember(event.localId) { mutableStateOf(noteText.lineSequence().firstOrNull()?.substringAfter(':')?.trim().orEmpty()) }
    // Type and visibility are read back as the display labels that buildPlaceNote wrote, e.g.
    // "Лекар / кабинет", not as option keys, and they are edited as free text.
    var type by remember(event.localId) { mutableStateOf(recordLine(noteText, "Тип")) }
    var address by remember(event.localId) { mutableStateOf(recordLine(noteText, "Адрес")) }
    var visibility by remember(event.localId) { mutableStateOf(recordLine(noteText, "Видимост")) }
    var note by remember(event.localId) { mutableStateOf(recordLine(noteText, "Бележка")) }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Редакция на място", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Име") }, singleLine = true)
        OutlinedTextField(value = type, onValueChange = { type = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Тип") }, singleLine = true)
        OutlinedTextField(value = address, onValueChange = { address = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Адрес") })
        OutlinedTextField(value = visibility, onValueChange = { visibility = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Видимост") }, singleLine = true)
        OutlinedTextField(value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка") })
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save keeps the subtype, start and end unchanged, passes two empty strings in the
            // middle positions, and then closes the panel; it needs a non-blank name, address or
            // note, so type or visibility alone cannot enable it.
            Button(
                onClick = {
                    onUpdateEvent(event, event.eventSubtype.orEmpty(), "", "", buildEditedPlaceNote(name, type, address, visibility, note), event.startsAt, event.endsAt)
                    onDone()
                },
                enabled = name.trim().isNotBlank() || address.trim().isNotBlank() || note.trim().isNotBlank(),
                modifier = Modifier.weight(1f),
                shape = trackerButtonShape(),
                colors = trackerButtonColors(),
                border = trackerButtonBorder()
            ) { Text("Запази промените") }
            Button(onClick = onDone, modifier = Modifier.weight(1f), shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) {
                Text("Затвори")
            }
        }
    }
}

/**
 * Form for a new place; its choices depend on the selected subject's child stage, and it hands the
 * finished note text, optional date-time, PLACES mode and the "places" source tag to onSave.
 */
@Composable
private fun PlaceAddCard(
    state: RootUiState,
    onDismissError: () -> Unit,
    onSave: (String, String?, ScreenMode, String) -> Unit
) {
    val subject = state.selectedSubject
    // The stage picks both the default type and which type options are offered.
    val stage = nativeChildStageForSubject(subject)
    // Not keyed on stage, so if the subject changes while the form is open, an old key such as
    // "kindergarten" can stay selected; it is missing from the school options, so buildPlaceNote
    // then writes "Тип: Друго".
    var placeType by remember { mutableStateOf(defaultPlaceTypeForStage(stage)) }
    var placeName by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    // Holds an option key; the label is only applied when the note text is built.
    var visibility by remember { mutableStateOf("family") }
    var note by remember { mutableStateOf("") }
    // Date and time are prefilled once, when the form first appears, and only "now" in
    // DateTimeSection refreshes them.
    var date by remember { mutableStateOf(currentDateInput()) }
    var time by remember { mutableStateOf(currentTimeInput()) }

    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Добави място", style = MaterialTheme.typography.titleLarge)
            ChoiceDropdownField("Тип", placeType, placeTypeOptions(stage), { placeType = it }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = placeName, onValueChange = { placeName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Име") }, singleLine = true)
            OutlinedTextField(value = address, onValueChange = { address = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Адрес") })
            ChoiceDropdownField("Видимост", visibility, placeVisibilityOptions(), { visibility = it }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка") })
            DateTimeSection(
                title = "Кога е добавено",
                date = date,
                time = time,
                onDateChange = { date = it },
                onTimeChange = { time = it },
                onNow = {
                    date = currentDateInput()
                    time = currentTimeInput()
                }
            )
            // The click clears any old error before saving. The button stays disabled while a save
            // is running or when name, address and note are all blank.
            Button(
                onClick = {
                    onDismissError()
                    onSave(
                        buildPlaceNote(placeType, placeName, address, visibility, note, stage),
                        dateTimeStringOrNull(date, time),
                        ScreenMode.PLACES,
                        "places"
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSaving && (placeName.trim().isNotBlank() || address.trim().isNotBlank() || note.trim().isNotBlank()),
                shape = trackerButtonShape(),
                colors = trackerButtonColors(),
                border = trackerButtonBorder()
            ) { Text(if (state.isSaving) "Записване…" else "Запази място") }
        }
    }
}

/**
 * Each result is a key that placeTypeOptions lists for the same stage: "doctor" is in every list,
 * and the other two are in their stages' lists.
 */
private fun defaultPlaceTypeForStage(stage: NativeChildStage): String = when (stage) {
    NativeChildStage.KINDERGARTEN -> "kindergarten"
    NativeChildStage.SCHOOL, NativeChildStage.TEEN -> "school"
    else -> "doctor"
}

/**
 * Stage-specific options come first and the four shared ones follow, so "course" has different
 * labels for kindergarten and for school or teen.
 */
private fun placeTypeOptions(stage: NativeChildStage): List<Pair<String, String>> = buildList {
    when (stage) {
        NativeChildStage.KINDERGARTEN -> {
            add("kindergarten" to "Детска градина")
            add("playground" to "Площадка")
            add("course" to "Занималня / курс")
        }
        NativeChildStage.SCHOOL, NativeChildStage.TEEN -> {
            add("school" to "Училище")
            add("course" to "Курс / занималня")
            add("sport" to "Спорт")
            add("friend" to "Приятел")
        }
        else -> {}
    }
    add("doctor" to "Лекар / кабинет")
    add("pharmacy" to "Аптека")
    add("family" to "Семейно място")
    add("other" to "Друго")
}

/**
 * Keys are stored in form state; the labels are written into the note text.
 */
private fun placeVisibilityOptions(): List<Pair<String, String>> = listOf(
    "family" to "Семейно за хората с достъп до детето",
    "parents" to "Само родители",
    "private_note" to "Лична бележка"
)

/**
 * Builds the text of a new place note: title, type and visibility lines are always written, while
 * address and note lines appear only when non-blank, joined with newlines.
 */
private fun buildPlaceNote(
    placeType: String,
    name: String,
    address: String,
    visibility: String,
    note: String,
    stage: NativeChildStage
): String {
    // A blank name falls back to the type's label, e.g. type "doctor" with name "  " gives "Място:
    // Лекар / кабинет"; "Място" is used only if the type key is not among this stage's options.
    val title = name.trim().ifBlank { placeTypeOptions(stage).firstOrNull { it.first == placeType }?.second ?: "Място" }
    return buildList {
        add("Място: $title")
        // Unknown type keys are written as "Друго", so this line is always present.
        add("Тип: ${placeTypeOptions(stage).firstOrNull { it.first == placeType }?.second ?: "Друго"}")
        address.trim().takeIf { it.isNotBlank() }?.let { add("Адрес: $it") }
        // An unknown visibility key is written as the short "Семейно" rather than as any full
        // option label.
        add("Видимост: ${placeVisibilityOptions().firstOrNull { it.first == visibility }?.second ?: "Семейно"}")
        note.trim().takeIf { it.isNotBlank() }?.let { add("Бележка: $it") }
    }.joinToString("\n")
}

/**
 * Rebuilds a note from edited free text with no key-to-label mapping; only the title line is
 * mandatory.
 */
private fun buildEditedPlaceNote(
    name: String,
    type: String,
    address: String,
    visibility: String,
    note: String
): String = buildList {
    // The "Място:" prefix keeps an edited note matching the screen's filter even without the
    // places source tag; a blank name becomes plain "Място", not the type label that the add path
    // would use.
    add("Място: ${name.trim().ifBlank { "Място" }}")
    type.trim().takeIf { it.isNotBlank() }?.let { add("Тип: $it") }
    address.trim().takeIf { it.isNotBlank() }?.let { add("Адрес: $it") }
    visibility.trim().takeIf { it.isNotBlank() }?.let { add("Видимост: $it") }
    note.trim().takeIf { it.isNotBlank() }?.let { add("Бележка: $it") }
}.joinToString("\n")
