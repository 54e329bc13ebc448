/*
 * Shows the contacts for the selected subject, built from note events in state.recentEvents. Those
 * events are filtered, deduplicated by phone, email or name, sorted and then grouped by role
 * category. A local flag swaps the list for an add form; that form and each row's inline edit
 * panel both serialise their fields with buildContactNote into labelled "Key: value" lines. New
 * notes go to onSaveDatedNote with ScreenMode.CONTACTS and source "contacts", and edited ones go
 * to onUpdateEvent. The edit panel seeds its fields by passing those same labels to recordLine and
 * noteOrMeta, so the line labels in buildContactNote and in the readers must stay in step.
 */
package org.jalnorix.amilia.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.RootUiState
import org.jalnorix.amilia.ui.ScreenMode

/**
 * Filtering, deduplication and sorting run again on every recomposition because nothing here
 * caches them with remember, so their cost grows with the size of recentEvents.
 */
@Composable
fun ContactsScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onSaveDatedNote: (String, String?, ScreenMode, String) -> Unit,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
    onDismissError: () -> Unit,
) {
    // Not keyed to anything, so the flag survives a subject change and is cleared only by the hero
    // card's dismiss or by a save.
    var showAddForm by remember { mutableStateOf(false) }
    val stage = nativeChildStageForSubject(state.selectedSubject)
    // An event counts as a contact only if its type is "note" and either its text starts with the
    // header line that buildContactNote writes or its metadata source_screen is "contacts".
    // Deduplication runs first and its own ordering is then replaced by role label, with title
    // breaking ties.
    val contacts = dedupeContactEvents(
        state.recentEvents
            .filter { event -> event.eventType == "note" && ((event.noteText.orEmpty().startsWith("Контакт:")) || metaText(event, "source_screen") == "contacts") }
    ).sortedWith(
        compareBy<EventEntity> { contactRoleLabel(noteOrMeta(it, "Роля", "role", "contact_role")) }
            .thenBy { childLifeRecordView(it).title },
    )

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
        ) { Text("Назад") }
        // The hero action is hidden while the form is open, so it cannot reopen a form that is
        // already showing; onDismiss is the way to close it.
        SharedModuleHeroCard(
            title = "Контакти",
            stageTitle = stage,
            statLabel = "Записи",
            statValue = contacts.size.toString(),
            description = "Лекари, учители, роднини и спешни контакти. Първо виждаш контактите; добавянето е отделно.",
            showAction = !showAddForm,
            onDismiss = { showAddForm = false },
            onAction = { showAddForm = true },
        )
        if (showAddForm) {
            // The wrapper closes the form before forwarding the save, so the list returns at once
            // even if the save later fails; any failure appears through state.errorMessage below.
            ContactAddCard(
                state = state,
                onDismissError = onDismissError,
                onSave = { note, occurredAt, mode, source ->
                    showAddForm = false
                    onSaveDatedNote(note, occurredAt, mode, source)
                },
            )
        } else {
            ContactsListCard(contacts, onUpdateEvent, onDeleteEvent)
        }
        // Rendered in both modes, so errors from edits and deletes in the list show here as well.
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Renders the sorted contacts in role groups, or a placeholder line when there are none.
 */
@Composable
private fun ContactsListCard(
    contacts: List<EventEntity>,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
) {
    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Всички контакти", style = MaterialTheme.typography.titleLarge)
            if (contacts.isEmpty()) {
                Text("Няма въведени контакти за този профил.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            } else {
                // groupBy keeps groups in the order their first member appears and keeps each
                // group's items in input order. Group headings therefore follow the role-label
                // sort from ContactsScreen, not a fixed category order.
                contacts.groupBy { contactRoleGroup(it) }.forEach { (group, items) ->
                    Text(group, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                    items.forEach { contact ->
                        ContactRow(contact, onUpdateEvent, onDeleteEvent)
                    }
                }
            }
        }
    }
}

// Keeps the most canonical row per phone/email/name key; rows without such a key are always kept.
private fun dedupeContactEvents(contacts: List<EventEntity>): List<EventEntity> {
    // Only membership matters here: add returns false for a key already seen, which drops that
    // row.
    val seen = linkedSetOf<String>()
    // Sorting by priority, then updatedAt, then serverId (null counted as 0), all descending,
    // makes the first row for each key the one kept. Example: two rows with phone digits 0888123,
    // one with source_screen "contacts" (priority 3) and one synced (priority 2); the
    // contacts-screen row survives. The output stays in this order, which the caller re-sorts.
    return contacts
        .sortedWith(compareByDescending<EventEntity> { contactCanonicalPriority(it) }.thenByDescending { it.updatedAt }.thenByDescending { it.serverId ?: 0L })
        .filter { contact ->
            val key = contactDedupeKey(contact)
            // "local:" keys embed localId, so they are unique per row; they pass without being
            // added to seen, and the short-circuit skips the set for them.
            key.startsWith("local:") || seen.add(key)
        }
}

/**
 * Ranks rows written by this screen (3) above rows that have a serverId (2), and those above all
 * other rows (1).
 */
private fun contactCanonicalPriority(event: EventEntity): Int = when {
    metaText(event, "source_screen") == "contacts" -> 3
    event.serverId != null -> 2
    else -> 1
}

/**
 * Key precedence is phone, then email, then role plus name. Example: phone "+359 88 123" keeps the
 * digits "35988123" (8 digits, at least 5), giving "phone:35988123". A phone under 5 digits falls
 * through to email.
 */
private fun contactDedupeKey(event: EventEntity): String {
    val phone = noteOrMeta(event, "Телефон", "phone", "phone_number").filter { it.isDigit() }
    if (phone.length >= 5) return "phone:$phone"
    val email = noteOrMeta(event, "Имейл", "email").trim().lowercase()
    if (email.isNotBlank()) return "email:$email"
    // Either part may be blank, so two rows with the same role and no name, phone or email get the
    // same key "name:role|" and collapse to one.
    val name = noteOrMeta(event, "Име", "display_name", "name", "contact_name").trim().lowercase()
    val role = noteOrMeta(event, "Роля", "role", "contact_role").trim().lowercase()
    return if (name.isNotBlank() || role.isNotBlank()) "name:$role|$name" else "local:${event.localId}"
}

/**
 * Matches on the display label from contactRoleLabel, not on the role key. Any label not listed
 * falls into the catch-all group.
 */
private fun contactRoleGroup(contact: EventEntity): String = when (contactRoleLabel(noteOrMeta(contact, "Роля", "role", "contact_role"))) {
    "Лекар", "Личен лекар", "Педиатър", "Зъболекар", "Специалист" -> "Здраве"
    "Учител", "Класен ръководител", "Преподавател / курс", "Учител в градина" -> "Училище / курсове"
    "Роднина" -> "Семейство"
    "Спешен контакт" -> "Спешни"
    else -> "Други"
}

@Composable
private fun ContactRow(
    contact: EventEntity,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
) {
    val context = LocalContext.current
    val view = childLifeRecordView(contact)
    // ContactRow is emitted in a loop without key(), so one slot can receive a different contact
    // after the list changes. Keying on localId resets editing to false in that case, so an open
    // panel never carries over to another contact.
    var editing by remember(contact.localId) { mutableStateOf(false) }
    TrackerCard(
        modifier = Modifier.fillMaxWidth(),
        backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(view.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(view.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Only the first two detail lines are shown, each cut to one line.
                    view.details.take(2).forEach { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
                // Delete forwards straight to onDeleteEvent; this code shows no confirmation step.
                ChildLifeCanonicalCornerActions(onEdit = { editing = true }, onDelete = { onDeleteEvent(contact) })
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = {
                        try {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call. Uri.encode escapes characters such as "+" and spaces
                            // in the tel: URI, and a missing dialer app is reported with a toast
                            // instead of a crash.
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(view.phone)}")))
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(context, "Няма приложение за обаждане", Toast.LENGTH_SHORT).show()
                        }
                    },
                    enabled = view.phone.isNotBlank(),
                    modifier = Modifier.weight(1f),
                    shape = trackerButtonShape(),
                    colors = trackerOutlinedButtonColors(),
                    border = trackerButtonBorder(),
                ) { Text("Обади") }
                OutlinedButton(
                    onClick = {
                        try {
                            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that
                            // handle email. The button is disabled for a blank address, just as
                            // the call button is for a blank phone.
                            context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Uri.encode(view.email)}")))
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(context, "Няма приложение за имейл", Toast.LENGTH_SHORT).show()
                        }
                    },
                    enabled = view.email.isNotBlank(),
                    modifier = Modifier.weight(1f),
                    shape = trackerButtonShape(),
                    colors = trackerOutlinedButtonColors(),
                    border = trackerButtonBorder(),
                ) { Text("Имейл") }
            }
            if (editing) {
                ContactEditPanel(
                    contact = contact,
                    onUpdateEvent = onUpdateEvent,
                    onClose = { editing = false },
                )
            }
        }
    }
}

@Composable
private fun ContactEditPanel(
    contact: EventEntity,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onClose: () -> Unit,
) {
    // The role is seeded from the "РоляКлюч" line, which holds the option key rather than the
    // label, then from two metadata keys, and finally defaults to "other". All field state is
    // keyed on localId, so it resets for a different contact.
    val noteText = contact.noteText.orEmpty()
    var role by remember(contact.localId) {
        mutableStateOf(
            recordLine(noteText, "РоляКлюч").ifBlank { metaText(contact, "role") }
                .ifBlank { metaText(contact, "contact_role") }
                .ifBlank { "other" },
        )
    }
    var name by remember(contact.localId) { mutableStateOf(noteOrMeta(contact, "Име", "display_name", "name", "contact_name")) }
    var phone by remember(contact.localId) { mutableStateOf(noteOrMeta(contact, "Телефон", "phone", "phone_number")) }
    var email by remember(contact.localId) { mutableStateOf(noteOrMeta(contact, "Имейл", "email")) }
    var organization by remember(contact.localId) { mutableStateOf(noteOrMeta(contact, "Организация", "organization_name", "organization")) }
    // The note stores the priority's display label, so contactPriorityKey maps it back to the key
    // that the dropdown expects.
    var priority by remember(contact.localId) { mutableStateOf(contactPriorityKey(recordLine(noteText, "Важност"))) }
    var notePreview by remember(contact.localId) { mutableStateOf(recordLine(noteText, "Бележка")) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Редакция на контакт", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        ChoiceDropdownField("Роля", role, contactRoleOptions(), { role = it }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Име") }, singleLine = true)
        OutlinedTextField(value = phone, onValueChange = { phone = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Телефон") }, singleLine = true)
        OutlinedTextField(value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Имейл") }, singleLine = true)
        OutlinedTextField(value = organization, onValueChange = { organization = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Организация") }, singleLine = true)
        ChoiceDropdownField("Важност", priority, contactPriorityOptions(), { priority = it }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = notePreview, onValueChange = { notePreview = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка") })
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The rebuilt note replaces the whole note text, so lines other than these seven
            // fields are not carried over. Subtype, startsAt and endsAt are passed through
            // unchanged, and the panel closes right after forwarding.
            Button(
                onClick = {
                    val note = buildContactNote(role, name, phone, email, organization, priority, notePreview)
                    onUpdateEvent(contact, contact.eventSubtype.orEmpty(), "", "", note, contact.startsAt, contact.endsAt)
                    onClose()
                },
                enabled = name.trim().isNotBlank() || phone.trim().isNotBlank() || email.trim().isNotBlank(),
                shape = trackerButtonShape(),
                colors = trackerButtonColors(),
                border = trackerButtonBorder(),
                modifier = Modifier.weight(1f),
            ) { Text("Запази") }
            OutlinedButton(
                onClick = onClose,
                shape = trackerButtonShape(),
                colors = trackerOutlinedButtonColors(),
                border = trackerButtonBorder(),
                modifier = Modifier.weight(1f),
            ) { Text("Откажи") }
        }
    }
}

/**
 * None of this state is keyed. The card leaves composition whenever the form is hidden, so every
 * time it opens the fields start fresh and the date and time are reset to now.
 */
@Composable
private fun ContactAddCard(
    state: RootUiState,
    onDismissError: () -> Unit,
    onSave: (String, String?, ScreenMode, String) -> Unit,
) {
    // The starting role comes from the subject's stage through defaultContactRoleForStage.
    var role by remember { mutableStateOf(defaultContactRoleForStage(nativeChildStageForSubject(state.selectedSubject))) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var organization by remember { mutableStateOf("") }
    var notePreview by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf("normal") }
    var dateInput by remember { mutableStateOf(currentDateInput()) }
    var timeInput by remember { mutableStateOf(currentTimeInput()) }

    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Добави контакт", style = MaterialTheme.typography.titleLarge)
            // A preset always sets the role, and "emergency" also raises the priority.
            // Organization and note are filled only when they are blank, so text the user typed is
            // never overwritten; the else branch leaves the blank organization as it is.
            SharedPresetStrip(
                title = "Бързи роли",
                presets = contactStagePresets(nativeChildStageForSubject(state.selectedSubject)),
                onSelect = { preset ->
                    role = preset.key
                    if (preset.key == "emergency") priority = "emergency"
                    if (organization.isBlank()) organization = when (preset.key) {
                        "kindergarten_teacher" -> "Детска градина"
                        "teacher", "class_teacher" -> "Училище"
                        "coach", "course_teacher" -> "Курс / спорт"
                        else -> organization
                    }
                    if (notePreview.isBlank() && preset.subtitle.isNotBlank()) notePreview = preset.subtitle
                },
            )
            ChoiceDropdownField("Роля", role, contactRoleOptions(), { role = it }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Име") }, singleLine = true)
            OutlinedTextField(value = phone, onValueChange = { phone = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Телефон") }, singleLine = true)
            OutlinedTextField(value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Имейл") }, singleLine = true)
            OutlinedTextField(value = organization, onValueChange = { organization = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Организация") }, singleLine = true)
            ChoiceDropdownField("Важност", priority, contactPriorityOptions(), { priority = it }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = notePreview, onValueChange = { notePreview = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка") })
            DateTimeSection(
                title = "Кога е добавен",
                date = dateInput,
                time = timeInput,
                onDateChange = { dateInput = it },
                onTimeChange = { timeInput = it },
                onNow = {
                    dateInput = currentDateInput()
                    timeInput = currentTimeInput()
                },
            )
            // Stale errors are cleared before the new save is sent. The button stays disabled
            // while state.isSaving is true, which blocks a second tap during a save.
            Button(
                onClick = {
                    onDismissError()
                    onSave(
                        buildContactNote(role, name, phone, email, organization, priority, notePreview),
                        dateTimeStringOrNull(dateInput, timeInput),
                        ScreenMode.CONTACTS,
                        "contacts",
                    )
                },
                enabled = !state.isSaving && (name.trim().isNotBlank() || phone.trim().isNotBlank() || email.trim().isNotBlank()),
                shape = trackerButtonShape(),
                colors = trackerButtonColors(),
                border = trackerButtonBorder(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (state.isSaving) "Записване…" else "Запази контакт")
            }
        }
    }
}

/**
 * Kindergarten maps to the kindergarten teacher role, school and teen to the class teacher, and
 * every other stage to the pediatrician.
 */
private fun defaultContactRoleForStage(stage: NativeChildStage): String = when (stage) {
    NativeChildStage.KINDERGARTEN -> "kindergarten_teacher"
    NativeChildStage.SCHOOL, NativeChildStage.TEEN -> "class_teacher"
    else -> "pediatrician"
}

/**
 * Pairs of option key and display label. buildContactNote writes the key on the "РоляКлюч" line
 * and the label on the "Роля" line.
 */
private fun contactRoleOptions(): List<Pair<String, String>> = listOf(
    "pediatrician" to "Педиатър",
    "doctor" to "Лекар",
    "dentist" to "Зъболекар",
    "class_teacher" to "Класен ръководител",
    "teacher" to "Учител",
    "kindergarten_teacher" to "Учител в градина",
    "coach" to "Треньор",
    "course_teacher" to "Преподавател / курс",
    "friend_parent" to "Родител на приятел",
    "relative" to "Роднина",
    "emergency" to "Спешен контакт",
    "other" to "Друго",
)

/**
 * Pairs of priority key and label; only the label is written into the note.
 */
private fun contactPriorityOptions(): List<Pair<String, String>> = listOf(
    "normal" to "Нормален",
    "important" to "Важен",
    "emergency" to "Спешен",
)

/**
 * Accepts either the key or the label, trimmed. Example: " Важен " becomes "important". Blank or
 * unknown text, including a missing line, falls back to "normal".
 */
private fun contactPriorityKey(label: String): String = when {
    label.trim() == "important" || label.trim() == "Важен" -> "important"
    label.trim() == "Спешен" || label.trim() == "emergency" -> "emergency"
    else -> "normal"
}

/**
 * The first line uses the trimmed name, or the role label if the name is blank. This header is the
 * prefix that ContactsScreen filters on, so every saved note stays visible in the list. Role, role
 * label and priority lines are always written, while the other fields appear only when non-blank.
 * Example: role "dentist", name "", phone " 0888 " gives a header with the role's label, then
 * "РоляКлюч: dentist", the role label line, "Телефон: 0888" and "Важност: Нормален".
 */
private fun buildContactNote(role: String, name: String, phone: String, email: String, organization: String, priority: String, note: String): String {
    val lines = mutableListOf<String>()
    lines += "Контакт: ${name.trim().ifBlank { contactRoleLabel(role) }}"
    lines += "РоляКлюч: $role"
    lines += "Роля: ${contactRoleLabel(role)}"
    name.trim().takeIf { it.isNotBlank() }?.let { lines += "Име: $it" }
    phone.trim().takeIf { it.isNotBlank() }?.let { lines += "Телефон: $it" }
    email.trim().takeIf { it.isNotBlank() }?.let { lines += "Имейл: $it" }
    organization.trim().takeIf { it.isNotBlank() }?.let { lines += "Организация: $it" }
    // A priority key missing from contactPriorityOptions is written as "Нормален".
    lines += "Важност: ${contactPriorityOptions().firstOrNull { it.first == priority }?.second ?: "Нормален"}"
    note.trim().takeIf { it.isNotBlank() }?.let { lines += "Бележка: $it" }
    return lines.joinToString("\n")
}
