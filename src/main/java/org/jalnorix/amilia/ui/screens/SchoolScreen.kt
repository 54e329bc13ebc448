/*
 * Runs the school screen, where every record is a "note" event whose text begins with a section
 * prefix, followed by "Key: value" lines. schoolNote writes those texts, and schoolNotes,
 * schoolProgramItem, schoolTimetable and homeworkBreakdown read them back by prefix and by key
 * through recordLine. SchoolScreen switches between six tabs that share one tab state. "today"
 * reads the parsed timetable for the current weekday, "program" adds and lists lessons, and the
 * other four use schoolSections to configure one generic form and list. All saves go through a
 * single save lambda that clears the error and tags the event with ScreenMode.SCHOOL.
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
import java.time.LocalDate
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.RootUiState
import org.jalnorix.amilia.ui.ScreenMode

/**
 * The keys must equal the lowercased first three letters of DayOfWeek names, because the "today"
 * tab builds its lookup key that way. The list order is also the order shown in the day dropdown.
 */
private val schoolDays = listOf(
    "mon" to "Понеделник", "tue" to "Вторник", "wed" to "Сряда", "thu" to "Четвъртък",
    "fri" to "Петък", "sat" to "Събота", "sun" to "Неделя",
)

/**
 * The first values are stored on the "Статус" line, and homeworkBreakdown counts exactly these
 * three strings.
 */
private val homeworkStatuses = listOf("open" to "За правене", "review" to "За проверка", "done" to "Готово")

// Each list tab: note prefix, title label, detail label and the note line key of the detail.
private val schoolSections = mapOf(
    "homework" to listOf("Домашно:", "Задача", "Предмет", "Предмет"),
    "grades" to listOf("Оценка:", "Предмет", "Оценка", "Стойност"),
    "meetings" to listOf("Училище:", "Среща", "С кого / тема", "С кого/Тема"),
    "courses" to listOf("Курс/спорт:", "Курс / спорт", "Кога", "Кога"),
)

// First line "<prefix> <title>", then "Key: value" lines; blank values are left out.
internal fun schoolNote(prefix: String, title: String, lines: List<Pair<String, String>>): String =
    (listOf("$prefix ${title.trim()}") + lines.filter { it.second.isNotBlank() }.map { "${it.first}: ${it.second.trim()}" })
        .joinToString("\n")

/**
 * A prefix match on the first characters only: an event counts for a section when its note text
 * starts with that section's prefix.
 */
private fun schoolNotes(events: List<EventEntity>, prefix: String) =
    events.filter { it.eventType == "note" && it.noteText.orEmpty().startsWith(prefix) }

/**
 * Every field is read from its own key, and a missing key gives whatever recordLine returns for
 * it.
 */
internal fun schoolProgramItem(event: EventEntity): SchoolProgramItem {
    val note = event.noteText.orEmpty()
    return SchoolProgramItem(
        dayKey = recordLine(note, "ДенКлюч"),
        dayLabel = recordLine(note, "Ден"),
        shiftLabel = recordLine(note, "Смяна"),
        subject = recordLine(note, "Предмет").ifBlank { recordLine(note, "Училищна програма") },
        start = recordLine(note, "Начало"),
        end = recordLine(note, "Край"),
        room = recordLine(note, "Стая"),
        note = recordLine(note, "Бележка"),
    )
}

// Days in week order (an unknown key after Sunday), each day's lessons by start time.
internal fun schoolTimetable(events: List<EventEntity>): Map<String, List<SchoolProgramItem>> =
    schoolNotes(events, "Училищна програма:").map { schoolProgramItem(it) }
        .groupBy { it.dayKey }
        .toSortedMap(SchoolProgramDayOrderComparator().thenBy { it })
        .mapValues { it.value.sortedWith(SchoolProgramStartComparator()) }

/**
 * A status other than "open", "review" or "done", or no status line at all, is counted in none of
 * the three.
 */
internal fun homeworkBreakdown(events: List<EventEntity>): HomeworkBreakdown {
    val statuses = schoolNotes(events, "Домашно:").map { recordLine(it.noteText.orEmpty(), "Статус") }
    return HomeworkBreakdown(statuses.count { it == "open" }, statuses.count { it == "review" }, statuses.count { it == "done" })
}

// Lessons compare as zero-padded "HH:mm" text, so "now" is current when start <= now < end.
private fun currentProgramLines(timetable: Map<String, List<SchoolProgramItem>>, dayKey: String, now: String): List<CurrentProgramLine> =
    timetable[dayKey].orEmpty().map { CurrentProgramLine(it.subject, it.start, it.end, now >= it.start && now < it.end) }

/**
 * The tab starts at "today" on each entry. The timetable and breakdown are recomputed from
 * state.recentEvents on every recomposition, so lists reflect only events in that list.
 */
@Composable
fun SchoolScreen(
    state: RootUiState,
    onNavigateBack: () -> Unit,
    onSaveDatedNote: (String, String, ScreenMode, String) -> Unit,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
    onDismissError: () -> Unit,
) {
    var tab by remember { mutableStateOf("today") }
    val timetable = schoolTimetable(state.recentEvents)
    val breakdown = homeworkBreakdown(state.recentEvents)
    // One shared save keeps every form on the same error-clearing order and the same ScreenMode
    // and "school" tag.
    val save: (String, String) -> Unit = { note, at -> onDismissError(); onSaveDatedNote(note, at, ScreenMode.SCHOOL, "school") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(onClick = onNavigateBack, shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { BackButtonLabel() }
        Text("Училище", style = MaterialTheme.typography.headlineSmall)
        // Both rows write the same tab state, so exactly one option across the two rows is
        // selected.
        ToolChoiceRow(tab, listOf("today" to "Днес", "program" to "Програма", "homework" to "Домашни")) { tab = it }
        ToolChoiceRow(tab, listOf("grades" to "Оценки", "meetings" to "Срещи", "courses" to "Курсове")) { tab = it }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        when (tab) {
            "today" -> TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Днес", style = MaterialTheme.typography.titleMedium)
                    // On a Wednesday, "WEDNESDAY".take(3).lowercase() gives "wed", which matches a
                    // schoolDays key. The time comes from currentTimeInput and is compared as text
                    // inside currentProgramLines.
                    val lines = currentProgramLines(timetable, LocalDate.now().dayOfWeek.name.take(3).lowercase(), currentTimeInput())
                    if (lines.isEmpty()) Text("Няма часове за днес.", color = MaterialTheme.colorScheme.secondary)
                    lines.forEach { line ->
                        Text("${line.start}–${line.end} ${line.subject}", fontWeight = if (line.isCurrent) FontWeight.Bold else FontWeight.Normal)
                    }
                    // These counts cover all homework notes, not only those dated today.
                    Text("Домашни: за правене ${breakdown.open} · за проверка ${breakdown.review} · готови ${breakdown.done} · общо ${breakdown.total}")
                }
            }
            "program" -> {
                SchoolProgramForm(state.isSaving, save)
                // Maps each parsed lesson back to its event so the row's edit and delete act on
                // the stored note. With associateBy, items that compare equal keep only the last
                // event.
                val byItem = schoolNotes(state.recentEvents, "Училищна програма:").associateBy { schoolProgramItem(it) }
                timetable.forEach { (dayKey, items) ->
                    TrackerCard(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Known keys use the schoolDays label; any other key falls back to the
                            // label stored on the group's first lesson.
                            Text(schoolDays.firstOrNull { it.first == dayKey }?.second ?: items.first().dayLabel, style = MaterialTheme.typography.titleMedium)
                            items.forEach { item ->
                                Text("${item.start}–${item.end} ${item.subject}", fontWeight = FontWeight.SemiBold)
                                // Blank shift, room or note parts are dropped before joining, so
                                // no empty separators appear.
                                val details = listOf(item.shiftLabel, item.room, item.note).filter { it.isNotBlank() }.joinToString(" · ")
                                if (details.isNotBlank()) Text(details, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
                                byItem[item]?.let { ChildLifeCanonicalActions(it, onUpdateEvent, onDeleteEvent) }
                            }
                        }
                    }
                }
            }
            else -> {
                // Here tab must be one of the four schoolSections keys; getValue throws for any
                // other value.
                val (prefix, titleLabel, detailLabel, detailKey) = schoolSections.getValue(tab)
                SchoolRecordForm(tab, prefix, titleLabel, detailLabel, detailKey, state.isSaving, save)
                if (tab == "homework") Text("За правене ${breakdown.open} · за проверка ${breakdown.review} · готови ${breakdown.done} · общо ${breakdown.total}")
                // Grades fall back to newest startsAt first, while the other three tabs use their
                // own comparators.
                val comparator: Comparator<EventEntity> = when (tab) {
                    "homework" -> SchoolHomeworkStartDescendingComparator()
                    "meetings" -> SchoolMeetingsStartComparator()
                    "courses" -> SchoolCoursesStartComparator()
                    else -> compareByDescending { it.startsAt }
                }
                val records = schoolNotes(state.recentEvents, prefix).sortedWith(comparator)
                TrackerCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Shown when no note in recentEvents starts with this tab's prefix.
                        if (records.isEmpty()) Text("Още няма записи.", color = MaterialTheme.colorScheme.secondary)
                        records.forEach { event ->
                            ChildLifeHistoryRow(event)
                            ChildLifeCanonicalActions(event, onUpdateEvent, onDeleteEvent)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * After adding a lesson, subject, room and note are cleared, but day, shift, start and end stay
 * set for entering the next lesson. Each lesson is saved with the current moment as its time, not
 * a chosen date.
 */
@Composable
private fun SchoolProgramForm(isSaving: Boolean, save: (String, String) -> Unit) {
    var day by remember { mutableStateOf("mon") }
    var shift by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    // Defaults are already zero-padded "HH:mm", which the timetable ordering and the
    // current-lesson check compare as text.
    var start by remember { mutableStateOf("08:00") }
    var end by remember { mutableStateOf("08:40") }
    var room by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Нов час", style = MaterialTheme.typography.titleMedium)
            // The dropdown stores the key (for example "mon"), and the saved note gets both the
            // key and its label.
            ChoiceDropdownField("Ден", day, schoolDays, { day = it }, Modifier.fillMaxWidth())
            OutlinedTextField(value = subject, onValueChange = { subject = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Предмет") })
            OutlinedTextField(value = start, onValueChange = { start = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Начало") })
            OutlinedTextField(value = end, onValueChange = { end = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Край") })
            OutlinedTextField(value = shift, onValueChange = { shift = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Смяна") })
            OutlinedTextField(value = room, onValueChange = { room = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Стая") })
            OutlinedTextField(value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка") })
            Button(
                onClick = {
                    // Times are zero-padded ("9:00" → "09:00") because lessons are ordered by start text.
                    val lines = listOf(
                        "ДенКлюч" to day, "Ден" to (schoolDays.firstOrNull { it.first == day }?.second ?: day), "Смяна" to shift,
                        "Предмет" to subject, "Начало" to start.trim().padStart(5, '0'), "Край" to end.trim().padStart(5, '0'),
                        "Стая" to room, "Бележка" to note,
                    )
                    save(schoolNote("Училищна програма:", subject, lines), dateTimeOrNow(currentDateInput(), currentTimeInput()))
                    subject = ""; room = ""; note = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
            ) { Text("Добави час") }
        }
    }
}

/**
 * remember(tab) discards the draft whenever the tab changes, because the same form slot in
 * SchoolScreen is reused for all four list tabs.
 */
@Composable
private fun SchoolRecordForm(tab: String, prefix: String, titleLabel: String, detailLabel: String, detailKey: String, isSaving: Boolean, save: (String, String) -> Unit) {
    var title by remember(tab) { mutableStateOf("") }
    var detail by remember(tab) { mutableStateOf("") }
    // Starts as "open", so homework saved without touching the dropdown counts as open.
    var status by remember(tab) { mutableStateOf("open") }
    var note by remember(tab) { mutableStateOf("") }
    var date by remember(tab) { mutableStateOf(currentDateInput()) }
    var time by remember(tab) { mutableStateOf(currentTimeInput()) }
    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = title, onValueChange = { title = it }, modifier = Modifier.fillMaxWidth(), label = { Text(titleLabel) })
            OutlinedTextField(value = detail, onValueChange = { detail = it }, modifier = Modifier.fillMaxWidth(), label = { Text(detailLabel) })
            // Only homework shows a status; for other tabs the empty "Статус" value is dropped by
            // schoolNote.
            if (tab == "homework") ChoiceDropdownField("Статус", status, homeworkStatuses, { status = it }, Modifier.fillMaxWidth())
            OutlinedTextField(value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка") })
            DateTimeSection("Кога", date, time, { date = it }, { time = it }) {
                date = currentDateInput(); time = currentTimeInput()
            }
            // Example: on the grades tab, title "Math" with detail "6" and no note saves "Оценка:
            // Math\nСтойност: 6". The status and date pickers are not reset after saving.
            Button(
                onClick = {
                    val lines = listOf(detailKey to detail, "Статус" to (if (tab == "homework") status else ""), "Бележка" to note)
                    save(schoolNote(prefix, title, lines), dateTimeOrNow(date, time))
                    title = ""; detail = ""; note = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
            ) { Text(if (isSaving) "Записване…" else "Запази") }
        }
    }
}
