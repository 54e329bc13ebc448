/*
 * Turns stored EventEntity records, each a free-text note plus a JSON meta string, into display
 * text and Compose cards for child-life screens. Small helpers read values from "key:" lines of
 * the note or from meta keys, map raw keys to readable labels, and normalize amounts and times.
 * childLifeRecordView combines those helpers into one ChildLifeRecordView per event.
 * ChildLifeHistoryCard lists events through ChildLifeHistoryRow, which builds that view and adds
 * source-specific actions. The action composables keep only local edit and confirm flags, and they
 * pass every change back to the caller through onUpdate and onDelete.
 */
package org.jalnorix.amilia.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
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
import org.json.JSONObject
import java.util.Locale

// Value after the first "key:" line of a note, or "" when there is none.
fun recordLine(note: String, key: String): String = note.lineSequence().firstOrNull { it.trimStart().startsWith("$key:") }?.substringAfter(':', "")?.trim().orEmpty()

/**
 * A blank metaJson is replaced by "{}" before parsing, and any parse failure is caught by
 * runCatching and gives an empty object. Callers therefore always get a usable JSONObject and
 * never an exception.
 */
fun eventMeta(event: EventEntity): JSONObject = runCatching { JSONObject(event.metaJson.ifBlank { "{}" }) }.getOrDefault(JSONObject())

/**
 * The meta JSON is parsed afresh on every call, so several lookups on one event parse it several
 * times. A missing key gives "" through the optString default, and the result is trimmed.
 */
fun metaText(event: EventEntity, key: String): String = runCatching { eventMeta(event).optString(key, "").trim() }.getOrDefault("")

// Prefers the labelled note line, then the first non-blank meta value.
fun noteOrMeta(event: EventEntity, label: String, vararg metaKeys: String): String = recordLine(event.noteText ?: "", label).takeIf { it.isNotBlank() }
    ?: metaKeys.firstNotNullOfOrNull { key -> metaText(event, key).takeIf { it.isNotBlank() } }
    .orEmpty()

/**
 * The match uses the trimmed key, but the else branch works on the untrimmed raw text. For an
 * unlisted key, underscores become spaces and the first character is upper-cased, e.g.
 * "sports_club" becomes "Sports club". With a leading space the space stays and nothing is
 * capitalised.
 */
fun contactRoleLabel(raw: String): String = when (raw.trim()) {
    "friend_parent" -> "Родител на приятел"
    "kindergarten_teacher" -> "Учител в градина"
    "teacher" -> ""
    "doctor" -> ""
    "specialist" -> ""
    "relative" -> ""
    "" -> ""
    "gp" -> "Личен лекар"
    "coach" -> ""
    "other" -> ""
    "course_teacher" -> "Преподавател / курс"
    "school_teacher" -> ""
    "dentist" -> ""
    "emergency" -> "Спешен контакт"
    "kindergarten_nurse" -> "Медицинска сестра"
    "class_teacher" -> "Класен ръководител"
    "pediatrician" -> ""
    else -> raw.replace('_', ' ').replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/**
 * Same lookup and fallback as contactRoleLabel, applied to expense category keys; an unlisted
 * "school_trip" shows as "School trip".
 */
fun expenseCategoryLabel(raw: String): String = when (raw.trim()) {
    "supplies" -> "Учебни материали"
    "budget" -> "Личен бюджет"
    "health" -> ""
    "school" -> ""
    "" -> ""
    "lunch" -> "Храна / стол"
    "other" -> ""
    "sport" -> "Спорт / курс"
    "allowance" -> ""
    "kindergarten_fee" -> "Такса градина"
    "clothes" -> "Дрехи / обувки"
    "transport" -> ""
    "kindergarten_supplies" -> "Материали градина"
    else -> raw.replace('_', ' ').replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/**
 * Same lookup and fallback as the other label mappers, applied to document record types.
 */
fun documentTypeLabel(raw: String): String = when (raw.trim()) {
    "course" -> "Курс / спорт"
    "health" -> "Здравен документ"
    "school" -> ""
    "permission" -> "Декларация / разрешение"
    "" -> ""
    "id" -> "Личен / административен"
    "other" -> ""
    "photo" -> "Снимка / копие"
    "documents" -> ""
    "kindergarten" -> "Детска градина"
    "immunization" -> ""
    else -> raw.replace('_', ' ').replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/**
 * Same lookup and fallback as the other label mappers, applied to place type keys taken from a
 * note's first-line value.
 */
fun placeTypeLabel(raw: String): String = when (raw.trim()) {
    "playground" -> ""
    "pharmacy" -> ""
    "course" -> "Курс / занималня"
    "doctor" -> "Лекар / кабинет"
    "family" -> "Семейно място"
    "friend" -> ""
    "school" -> ""
    "" -> ""
    "other" -> ""
    "sport" -> ""
    "kindergarten" -> "Детска градина"
    else -> raw.replace('_', ' ').replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/**
 * Unlike the label mappers, the else branch returns raw exactly as stored: it is not trimmed, its
 * underscores are kept and nothing is capitalised.
 */
fun cleanStatus(raw: String): String = when (raw.trim()) {
    "active" -> ""
    "completed" -> ""
    "normal" -> ""
    "posted" -> ""
    "review" -> "За проверка"
    "complete" -> ""
    "planned" -> ""
    "important" -> ""
    "" -> ""
    "done" -> ""
    "need" -> ""
    "open" -> "За правене"
    "paid" -> ""
    "watch" -> "Да се следи"
    "reimbursed" -> ""
    else -> raw
}

/**
 * A stored numeric amount takes priority and is formatted by trimAmount, followed by a space and
 * the unit. Only when amountValue is null does the text come from labelled note lines.
 */
fun amountFromEventOrNote(event: EventEntity): String {
    val amountValue = event.amountValue
    if (amountValue != null) {
        val unit = event.amountUnit.orEmpty().ifBlank { "" }
        return "${trimAmount(amountValue)} $unit"
    }
    // Note keys are tried in list order and the first non-blank value wins. If none gives a value,
    // a final note lookup is returned, and that may be "".
    return listOf("", "").firstNotNullOfOrNull { key -> recordLine(event.noteText ?: "", key).takeIf { it.isNotBlank() } }
        ?: recordLine(event.noteText ?: "", "")
}

/**
 * The stored number is preferred. Otherwise the amount text is parsed after commas become dots, so
 * "12,50" gives 12.5. Text that does not parse as a number gives 0.0, so callers summing amounts
 * never see null.
 */
fun amountNumber(event: EventEntity): Double = event.amountValue
    ?: amountFromEventOrNote(event).replace(",", ".").split(*charArrayOf()).firstOrNull()?.toDoubleOrNull()
    ?: 0.0

/**
 * The input is trimmed and lowercased, then tested against each stored key or label fragment. The
 * first matching branch wins, so branch order decides which key a label maps to. Blank input
 * yields "other", and the else branch returns the trimmed input with its original case.
 */
fun expenseCategoryKeyFromLabel(raw: String): String {
    val key = raw.trim().lowercase()
    return when {
        key == "kindergarten_fee" || (key.contains("") && key.contains("")) -> "kindergarten_fee"
        key == "kindergarten_supplies" || (key.contains("") && key.contains("")) -> "kindergarten_supplies"
        key == "school" || key.contains("") -> "school"
        key == "supplies" || key.contains("") || key.contains("") -> "supplies"
        key == "lunch" || key.contains("") || key.contains("") -> "lunch"
        key == "allowance" || key.contains("") -> "allowance"
        key == "budget" || key.contains("") -> "budget"
        key == "clothes" || key.contains("") || key.contains("") -> "clothes"
        key == "health" || key.contains("") || key.contains("") -> "health"
        key == "sport" || key.contains("") || key.contains("") -> "sport"
        key == "transport" || key.contains("") -> "transport"
        key == "other" || key.isBlank() -> "other"
        else -> raw.trim().ifBlank { "other" }
    }
}

/**
 * Branches are tried in order as in the category lookup; the Latin spelling "vurnat" also maps to
 * "reimbursed". Blank input defaults to "paid", and the else branch returns the trimmed input
 * unchanged.
 */
fun expenseStatusKeyFromLabel(raw: String): String {
    val key = raw.trim().lowercase()
    return when {
        key == "paid" || key.contains("") -> "paid"
        key == "planned" || key.contains("") -> "planned"
        key == "need" || key.contains("") -> "need"
        key == "reimbursed" || key.contains("") || key.contains("vurnat") -> "reimbursed"
        key.isBlank() -> "paid"
        else -> raw.trim()
    }
}

/**
 * After fragment removal, commas become dots and only digits, dots and minus signs are kept, so
 * "12,50" becomes "12.50". The result is not checked to be one valid number: "1.2.3" passes
 * through unchanged, so callers still need to parse it.
 */
fun cleanAmountInput(raw: String): String = raw
    .replace("", "")
    .replace("", "", ignoreCase = true)
    .replace("", "", ignoreCase = true)
    .replace("", "", ignoreCase = true)
    .replace(",", ".")
    .trim()
    .filter { it.isDigit() || it == '.' || it == '-' }
    .trim(*charArrayOf())

// Builds the title, subtitle and detail lines shown for a record, based on its source screen or first note line.
fun childLifeRecordView(event: EventEntity): ChildLifeRecordView {
    val note = event.noteText ?: ""
    // firstValue is the text after the first colon of the first note line, and it is "" when that
    // line has no colon; "Label: Reading" gives "Reading".
    val firstLine = note.lineSequence().firstOrNull()?.trim().orEmpty()
    val firstValue = firstLine.substringAfter(':', "").trim()
    // The meta source_screen is tested before the first-line prefix in each branch below, so meta
    // decides the record kind whenever it is set.
    val source = metaText(event, "source_screen")
    val recordType = metaText(event, "record_type")
    // This is a local shortcut for noteOrMeta: a labelled note line first, then the listed meta
    // keys in order. Each call reparses the meta JSON.
    fun fieldValue(label: String, vararg keys: String) = noteOrMeta(event, label, *keys)

    val role = contactRoleLabel(fieldValue("", "role", "contact_role"))
    val contactName = fieldValue("", "display_name", "name", "contact_name")
    val phone = fieldValue("", "phone", "phone_number")
    val email = fieldValue("", "email")
    val organization = fieldValue("", "organization_name", "organization")
    val category = fieldValue("", "category")
    val item = fieldValue("", "item")
    val location = fieldValue("", "location", "merchant")
    val address = fieldValue("", "address", "address_text")
    val fileName = fieldValue("", "filename")
    val documentUrl = metaText(event, "document_url")
    val status = cleanStatus(fieldValue("", "status"))
    val noteLine = recordLine(note, "")
    val subject = fieldValue("", "subject")
    val description = fieldValue("", "")

    // Branches are tried from the top, and the first one whose source or first-line prefix matches
    // picks the record kind. Each kind then falls back through its own chain of blank checks. The
    // last branch uses eventTypeLabel for the event type.
    val title = when {
        source == "contacts" || firstLine.startsWith("Контакт:") -> contactName.ifBlank { role.ifBlank { firstValue.ifBlank { "" } } }
        source == "documents" || firstLine.startsWith("Документ:") -> fieldValue("", "title").ifBlank { firstValue.ifBlank { fileName.ifBlank { "" } } }
        // For expenses, the item name wins. Otherwise the category, or the first-line value when
        // there is no category, is shown through expenseCategoryLabel.
        source == "expenses" || firstLine.startsWith("Разход:") -> item.ifBlank { expenseCategoryLabel(category.ifBlank { firstValue }) }
        source == "places" || firstLine.startsWith("") -> contactName.ifBlank { placeTypeLabel(firstValue).ifBlank { address.ifBlank { "" } } }
        firstLine.startsWith("Домашно:") -> firstValue.ifBlank { subject.ifBlank { "" } }
        firstLine.startsWith("Оценка:") -> subject.ifBlank { firstValue.ifBlank { "" } }
        firstLine.startsWith("") -> firstValue.ifBlank { "" }
        firstLine.startsWith("Курс/спорт:") -> firstValue.ifBlank { "Курс / спорт" }
        firstLine.startsWith("Училищна програма:") -> subject.ifBlank { firstValue.ifBlank { "" } }
        firstLine.startsWith("Училище:") -> firstValue.ifBlank { "Училищен запис" }
        firstLine.startsWith("") -> firstValue.ifBlank { item.ifBlank { "Дрехи / нужда" } }
        else -> eventTypeLabel(event.eventType)
    }

    // The amount is computed once here and used only by the expense subtitle.
    val amount = amountFromEventOrNote(event)

    // Uses the same branch order as the title, so the title and subtitle always describe the same
    // record kind. Blank parts are dropped before joining, so no empty segment appears.
    val subtitle = when {
        source == "contacts" || firstLine.startsWith("Контакт:") -> listOf(role, phone, organization).filter { it.isNotBlank() }.joinToString("").ifBlank { "" }
        source == "documents" || firstLine.startsWith("Документ:") -> listOf(fileName, documentTypeLabel(recordType), status).filter { it.isNotBlank() }.joinToString("").ifBlank { "" }
        source == "expenses" || firstLine.startsWith("Разход:") -> listOf(expenseCategoryLabel(category.ifBlank { firstValue }), amount, status).filter { it.isNotBlank() }.joinToString("")
        source == "places" || firstLine.startsWith("") -> listOf(placeTypeLabel(firstValue), address).filter { it.isNotBlank() }.joinToString("").ifBlank { "" }
        firstLine.startsWith("Домашно:") -> listOf(subject, description, status).filter { it.isNotBlank() }.joinToString("").ifBlank { "" }
        firstLine.startsWith("Оценка:") -> listOf(recordLine(note, ""), recordLine(note, ""), recordLine(note, "")).filter { it.isNotBlank() }.joinToString("")
        firstLine.startsWith("") -> listOf(recordLine(note, ""), recordLine(note, "С кого/Тема"), recordLine(note, ""), status).filter { it.isNotBlank() }.joinToString("")
        firstLine.startsWith("Курс/спорт:") -> listOf(recordLine(note, ""), recordLine(note, ""), listOf(recordLine(note, ""), recordLine(note, "")).filter { it.isNotBlank() }.joinToString(""), status).filter { it.isNotBlank() }.joinToString("")
        else -> firstValue.ifBlank { eventMetaText(event) }
    }

    // Detail lines are collected in a fixed order, and only the first four survive the take(4) at
    // the return.
    val details = mutableListOf<String>()
    if (email.isNotBlank()) details += "" + email
    // address, location, description and status are skipped when the subtitle already contains
    // them as a substring, so a value shown in the subtitle is not repeated. email and noteLine
    // are always added when non-blank.
    if (address.isNotBlank() && !subtitle.contains(address)) details += "" + address
    if (location.isNotBlank() && !subtitle.contains(location)) details += "" + location
    if (description.isNotBlank() && !subtitle.contains(description)) details += "" + description
    if (status.isNotBlank() && !subtitle.contains(status)) details += "Статус: " + status
    if (noteLine.isNotBlank()) details += noteLine
    // The time text comes from cleanHistoryTime applied to startsAt, and a blank file name falls
    // back to the title. Name, address and location are joined with single spaces after blanks are
    // dropped.
    return ChildLifeRecordView(title, subtitle, details.take(4), cleanHistoryTime(event.startsAt), phone, email, fileName.ifBlank { title }, listOf(contactName, address, location).filter { it.isNotBlank() }.joinToString(" "), documentUrl)
}

/**
 * Reads the time from the last eight characters of raw, expected to be hours, minutes and seconds.
 * A value ending "14:30:00" gives "14:30", while "14:30:15" stays whole. A value ending
 * "00:00:00", or one with no colon in its tail, gives "", so no time is shown.
 */
fun cleanHistoryTime(raw: String): String {
    val part = raw.takeLast(8).takeIf { it.contains(":") }.orEmpty()
    return when {
        part.removeSuffix(":00") == "00:00" -> ""
        part.isBlank() -> ""
        else -> part.removeSuffix(":00")
    }
}

/**
 * Rows appear in the order of history. The default source "plain" adds no extra footer to any row.
 */
@Composable
fun ChildLifeHistoryCard(title: String, history: List<EventEntity>, grouped: Map<String, List<EventEntity>>, source: String = "plain") {
    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            if (history.isEmpty()) {
                Text("Още няма записи.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            } else {
                // Only the first 30 events are composed; later entries are never shown in this
                // card.
                history.take(30).forEach { event ->
                    ChildLifeHistoryRow(event, source)
                }
            }
        }
    }
}

@Composable
fun ChildLifeHistoryRow(event: EventEntity, source: String = "plain") {
    val context = LocalContext.current
    // The view is rebuilt on every recomposition, with no remember, so each rebuild parses the
    // meta again.
    val view = childLifeRecordView(event)
    TrackerCard(modifier = Modifier.fillMaxWidth(), backgroundColor = MaterialTheme.colorScheme.surfaceVariant) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(view.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                    if (view.subtitle.isNotBlank()) {
                        Text(view.subtitle, color = MaterialTheme.colorScheme.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (view.time.isNotBlank()) Text(view.time, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            }
            view.details.forEach { Text(it, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
            // Only the "contacts", "documents" and "places" sources add a footer; any other
            // source, including the default, shows nothing more.
            when (source) {
                "contacts" -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each contact button is enabled only when its value is non-blank, so no
                    // intent is started for an empty phone number or email. ACTION_DIAL opens the
                    // dialer without placing a call.
                    OutlinedButton(onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("${Uri.encode(view.phone)}"))) }, modifier = Modifier.weight(1f), enabled = view.phone.isNotBlank(), shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder()) { Text("") }
                    // ACTION_SENDTO with a mailto: URI is handled by email apps. The address is
                    // passed through Uri.encode before parsing.
                    OutlinedButton(onClick = { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Uri.encode(view.email)}"))) }, modifier = Modifier.weight(1f), enabled = view.email.isNotBlank(), shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder()) { Text("") }
                }
                "documents" -> if (view.documentTitle.isNotBlank()) Text("" + view.documentTitle, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
                "places" -> if (view.mapsQuery.isNotBlank()) Text("" + view.mapsQuery, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Edit calls onEdit at once, but delete first opens a confirmation dialog. onDelete runs only from
 * its confirm button, after the flag has been cleared.
 */
@Composable
fun ChildLifeCanonicalCornerActions(onEdit: () -> Unit, onDelete: () -> Unit) {
    // remember has no key here, so the flag stays with this composable's place in the tree rather
    // than with a particular event.
    var confirmDelete by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = onEdit, modifier = Modifier.size(36.dp), shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder(), contentPadding = PaddingValues(0.dp)) {
            Icon(Icons.Filled.Edit, contentDescription = "", modifier = Modifier.size(19.dp))
        }
        OutlinedButton(onClick = { confirmDelete = true }, modifier = Modifier.size(36.dp), shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder(), contentPadding = PaddingValues(0.dp)) {
            Icon(Icons.Filled.Delete, contentDescription = "", modifier = Modifier.size(19.dp))
        }
    }
    // Dismissing the dialog from outside, or with the dismiss button, only clears the flag and
    // deletes nothing.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { Button(onClick = { confirmDelete = false; onDelete() }, shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { Text("") } },
            dismissButton = { OutlinedButton(onClick = { confirmDelete = false }, shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder()) { Text("") } },
            title = { Text("") },
            text = { Text("") }
        )
    }
}

@Composable
fun ChildLifeCanonicalRawEditPanel(event: EventEntity, onUpdate: (EventEntity, String, String, String, String, String, String?) -> Unit, onCancel: () -> Unit) {
    // The draft is keyed on localId: a different event resets it to that event's note. While the
    // event stays the same, outside note changes do not overwrite text already typed.
    var noteDraft by remember(event.localId) { mutableStateOf(event.noteText ?: "") }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = noteDraft, onValueChange = { noteDraft = it }, modifier = Modifier.fillMaxWidth(), label = { Text("") })
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Save sends the event's subtype (or ""), two empty strings, the draft note and the
            // unchanged start and end times to onUpdate. onCancel is then called to close the
            // panel, so the update always runs before the close.
            Button(onClick = { onUpdate(event, event.eventSubtype ?: "", "", "", noteDraft, event.startsAt, event.endsAt); onCancel() }, modifier = Modifier.weight(1f), shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { Text("") }
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f), shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder()) { Text("") }
        }
    }
}

/**
 * Inline variant with its own edit mode; both the flag and the draft are keyed on localId, so they
 * reset when the event changes.
 */
@Composable
fun ChildLifeCanonicalActions(event: EventEntity, onUpdate: (EventEntity, String, String, String, String, String, String?) -> Unit, onDelete: (EventEntity) -> Unit) {
    var edit by remember(event.localId) { mutableStateOf(false) }
    var noteDraft by remember(event.localId) { mutableStateOf(event.noteText ?: "") }

    // In edit mode, save commits and leaves edit mode. Cancel only leaves edit mode without
    // resetting noteDraft, so reopening edit shows the unsaved text.
    if (edit) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = noteDraft, onValueChange = { noteDraft = it }, modifier = Modifier.fillMaxWidth(), label = { Text("") })
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { onUpdate(event, event.eventSubtype ?: "", "", "", noteDraft, event.startsAt, event.endsAt); edit = false }, modifier = Modifier.weight(1f), shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { Text("") }
                Button(onClick = { edit = false }, modifier = Modifier.weight(1f), shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { Text("") }
            }
            // Deletion is passed to the caller first, and only then is edit mode cleared.
            Button(onClick = { onDelete(event); edit = false }, modifier = Modifier.fillMaxWidth(), shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { Text("") }
        }
    } else {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The weighted spacer takes up the free width and pushes the two icon buttons to the
            // right end.
            Spacer(modifier = Modifier.weight(1f))
            OutlinedButton(onClick = { edit = true }, modifier = Modifier.size(36.dp), shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder(), contentPadding = PaddingValues(0.dp)) {
                Icon(Icons.Filled.Edit, contentDescription = "", modifier = Modifier.size(19.dp))
            }
            // Unlike ChildLifeCanonicalCornerActions, this delete calls onDelete at once, with no
            // confirmation dialog.
            OutlinedButton(onClick = { onDelete(event) }, modifier = Modifier.size(36.dp), shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder(), contentPadding = PaddingValues(0.dp)) {
                Icon(Icons.Filled.Delete, contentDescription = "", modifier = Modifier.size(19.dp))
            }
        }
    }
}
