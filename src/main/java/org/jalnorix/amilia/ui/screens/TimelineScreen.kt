/*
 * Renders a timeline of events grouped by day, with a month calendar above it and an inline editor
 * for each event. TimelineScreen groups state.recentEvents by display-day key, derives the month
 * list from those keys, and holds the selected month and day. TimelineCalendar reports month
 * navigation and day taps back through callbacks, and the screen uses them to filter which day
 * groups it lists. Each event row is an EditableTimelineCard whose local state moves between a
 * read view, an actions dialog, an edit form and a delete confirmation, and which passes edits and
 * deletions out through onUpdate and onDelete. The private text helpers build the title, summary,
 * icon and time line that each card shows.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.RootUiState

/**
 * Month and day selection are held with remember, not in RootUiState, so they reset whenever this
 * screen leaves composition.
 */
@Composable
fun TimelineScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onSaveNote: (String) -> Unit,
    onUpdateEvent: (EventEntity, subtype: String, amount: String, unit: String, note: String, startsAt: String, endsAt: String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
    onDismissError: () -> Unit,
) {
    // Events that share a display-day key form one group. The keys are plain strings, and the
    // calendar later looks up counts with LocalDate.toString(), so a day cell shows its count only
    // when the key uses that yyyy-MM-dd form.
    val eventsByDay = state.recentEvents.groupBy { eventDisplayDayKey(it) }
    // Keys are sorted as strings in descending order. For yyyy-MM-dd keys this puts the newest day
    // first, which in turn makes the newest month the default selection.
    val days = eventsByDay.keys.sortedDescending()
    // A month key is the first seven characters of a day key, such as the yyyy-MM of a yyyy-MM-dd
    // key. Shorter keys are skipped, and distinct keeps the descending order.
    val months = days.mapNotNull { it.takeIf { value -> value.length >= 7 }?.substring(0, 7) }.distinct()
    // Keying remember on the joined month list keeps the choice across recompositions. It resets
    // the choice to the newest month whenever the set of months changes, for example when the
    // first event of a new month arrives. With no events it falls back to the current month.
    var selectedMonth by remember(months.joinToString("|")) { mutableStateOf(months.firstOrNull() ?: currentMonthKey()) }
    // Keyed on the joined day list, so any change in which days have events, such as deleting a
    // day's last event, clears the day filter.
    var selectedDay by remember(days.joinToString("|")) { mutableStateOf<String?>(null) }
    // A selected day is shown alone. Otherwise the days of the selected month are listed, and a
    // month with no events, reached with the calendar arrows, lists every day rather than an empty
    // timeline.
    val visibleDays = selectedDay?.let { listOf(it) }
        ?: days.filter { it.startsWith(selectedMonth) }.ifEmpty { days }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Button(onClick = onBack) { Text("Назад") }
        }
        item {
            TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Хронология", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        text = "Календар с реални дни и записи",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The calendar receives per-day event counts. Changing the month also clears
                    // the day, so the filter never points outside the shown month, and tapping the
                    // selected day again turns the filter off.
                    TimelineCalendar(
                        month = selectedMonth,
                        counts = eventsByDay.mapValues { it.value.size },
                        selectedDay = selectedDay,
                        onMonthChange = {
                            selectedMonth = it
                            selectedDay = null
                        },
                        onDayClick = {
                            selectedDay = if (selectedDay == it) null else it
                        },
                    )
                }
            }
        }
        // Each visible day adds one header row and then its events, with the highest localId
        // first.
        visibleDays.forEach { day ->
            val dayEvents = eventsByDay[day].orEmpty().sortedByDescending { it.localId }
            if (dayEvents.isNotEmpty()) {
                item { Text(dayHeader(day), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium) }
                // Keying rows by localId lets each card's remembered state stay with its event
                // when rows shift after edits or deletions.
                items(dayEvents, key = { it.localId }) { entity ->
                    EditableTimelineCard(
                        entity = entity,
                        onUpdate = onUpdateEvent,
                        onDelete = onDeleteEvent,
                    )
                }
            }
        }
        // The empty-state card appears only when there are no events at all, and it sits below the
        // calendar. A selected month without events is handled by the fallback in visibleDays
        // instead.
        if (state.recentEvents.isEmpty()) {
            item { EmptyStateCard("Нямаш записи още", "Хронологията оживява след първите събития за бебето.", bottomPadding = 0.dp) }
        }
        // A pending error message is shown as the last item of the list.
        state.errorMessage?.let { error ->
            item { Text(error, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Draws a Sunday-first grid for month, which is a yyyy-MM string, with previous and next buttons
 * that report the neighbouring month in the same form. Days with a nonzero count are tinted, show
 * their count and accept taps, and the selected day gets the primary colour.
 */
@Composable
private fun TimelineCalendar(
    month: String,
    counts: Map<String, Int>,
    selectedDay: String?,
    onMonthChange: (String) -> Unit,
    onDayClick: (String) -> Unit,
) {
    // A month string that cannot be parsed falls back to the current month, so the grid still
    // renders.
    val yearMonth = runCatching { YearMonth.parse(month) }.getOrDefault(YearMonth.now())
    val firstDay = yearMonth.atDay(1)
    // Weeks start on Sunday, so Sunday maps to 0 empty cells.
    val leadingEmpty = (firstDay.dayOfWeek.value % 7)
    // Cells are the leading blanks, then every date, then trailing blanks up to a multiple of
    // seven, chunked into weeks. For example, a 31-day month that starts on Wednesday (DayOfWeek
    // value 3, so 3 blanks) has 34 cells, padded to 35, which gives five rows.
    val days = buildList<LocalDate?> {
        repeat(leadingEmpty) { add(null) }
        for (dayNumber in 1..yearMonth.lengthOfMonth()) add(yearMonth.atDay(dayNumber))
        // Trailing nulls keep the last week at seven cells, so each weighted cell has the same
        // width as in full rows.
        while (size % 7 != 0) add(null)
    }.chunked(7)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrows pass the adjacent YearMonth as its yyyy-MM string. The caller stores it as
        // selectedMonth, and it is parsed again on the next composition.
        Button(
            onClick = { onMonthChange(yearMonth.minusMonths(1).toString()) },
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
        ) { Text("‹") }
        Text(yearMonth.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Button(
            onClick = { onMonthChange(yearMonth.plusMonths(1).toString()) },
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
        ) { Text("›") }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weekday initials start on Sunday to match the leading-blank count above.
        listOf("Н", "П", "В", "С", "Ч", "П", "С").forEach { label ->
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
    days.forEach { week ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            week.forEach { date ->
                if (date == null) {
                    // Blank cells keep the same weight and height as day cells, so the columns
                    // line up.
                    Box(modifier = Modifier.weight(1f).height(42.dp))
                } else {
                    // LocalDate.toString gives yyyy-MM-dd, the form the counts map must use for a
                    // match. A day missing from the map counts as 0.
                    val key = date.toString()
                    val count = counts[key] ?: 0
                    val selected = key == selectedDay
                    // Selection takes precedence over the tint for days that have events.
                    val background = when {
                        selected -> MaterialTheme.colorScheme.primary
                        count > 0 -> MaterialTheme.colorScheme.primaryContainer
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    }
                    val content = when {
                        selected -> MaterialTheme.colorScheme.onPrimary
                        count > 0 -> MaterialTheme.colorScheme.onSurface
                        else -> MaterialTheme.colorScheme.onSurface
                    }
                    // Taps are ignored on days without events, so selectedDay can only become a
                    // day that has events. The clip comes before the background, so the fill takes
                    // the button shape.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .height(42.dp)
                            .clip(trackerButtonShape())
                            .background(background)
                            .clickable { if (count > 0) onDayClick(key) }
                            .padding(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            text = date.dayOfMonth.toString(),
                            color = content,
                            style = MaterialTheme.typography.labelLarge,
                            textAlign = TextAlign.Center,
                        )
                        if (count > 0) {
                            Text(
                                text = count.toString(),
                                color = content,
                                style = MaterialTheme.typography.labelSmall,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns the current month in YearMonth's yyyy-MM form, which is the same form as the month keys
 * derived from day keys.
 */
private fun currentMonthKey(): String = YearMonth.now().toString()

/**
 * Shows one event either as a read-only card with an actions menu or as an edit form. Form values
 * leave only through onUpdate on save, and a deletion leaves only through onDelete after
 * confirmation.
 */
@Composable
internal fun EditableTimelineCard(
    entity: EventEntity,
    onUpdate: (EventEntity, subtype: String, amount: String, unit: String, note: String, startsAt: String, endsAt: String?) -> Unit,
    onDelete: (EventEntity) -> Unit,
) {
    // Every piece of card state is keyed on localId. The edit fields are keyed on editing too, so
    // each opening of the form starts from the entity's values and a cancelled edit is dropped.
    var showActions by remember(entity.localId) { mutableStateOf(false) }
    var editing by remember(entity.localId) { mutableStateOf(false) }
    var showDelete by remember(entity.localId) { mutableStateOf(false) }
    // Subtype choices depend only on the event type. The first element of each option is the
    // stored value used below.
    val subtypeOptions = remember(entity.eventType) { subtypeOptionsForEvent(entity.eventType) }
    // A blank or missing stored subtype defaults to the first option's value, or to an empty
    // string when the type has no options.
    var subtype by remember(entity.localId, editing) { mutableStateOf(entity.eventSubtype?.takeIf { it.isNotBlank() } ?: subtypeOptions.firstOrNull()?.first.orEmpty()) }
    // A missing amount starts as an empty field, and a present one is formatted by trimAmount.
    var amount by remember(entity.localId, editing) { mutableStateOf(entity.amountValue?.let(::trimAmount).orEmpty()) }
    // The default unit is the first unit for the subtype value computed just above. So an event
    // with no stored subtype or unit gets the first unit of the first subtype option.
    var unit by remember(entity.localId, editing) { mutableStateOf(entity.amountUnit?.takeIf { it.isNotBlank() } ?: unitOptionsForSubtype(subtype).firstOrNull()?.first.orEmpty()) }
    var note by remember(entity.localId, editing) { mutableStateOf(entity.noteText.orEmpty()) }
    // Start date and time are edited as separate strings that are split from startsAt and joined
    // again on save.
    var startDate by remember(entity.localId, editing) { mutableStateOf(datePart(entity.startsAt)) }
    var startTime by remember(entity.localId, editing) { mutableStateOf(timePart(entity.startsAt)) }
    // Without an end, the end fields start out empty, so saving untouched fields keeps the event open.
    var endDate by remember(entity.localId, editing) { mutableStateOf(entity.endsAt?.let(::datePart).orEmpty()) }
    var endTime by remember(entity.localId, editing) { mutableStateOf(entity.endsAt?.let(::timePart).orEmpty()) }
    // Only these types show the end fields. For every other type, save passes null as the end,
    // whatever endsAt the entity had.
    val requiresDuration = entity.eventType in listOf("sleep", "walk", "play", "pumping")

    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.size(42.dp), contentAlignment = Alignment.Center) {
                    Card(
                        shape = CircleShape,
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                    ) {
                        Box(
                            modifier = Modifier.size(42.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(timelineIcon(entity), style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(timelineTitle(entity), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        timelineTimeLine(entity),
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The actions button is hidden while the form is open.
                if (!editing) {
                    Button(
                        onClick = { showActions = true },
                        shape = trackerButtonShape(),
                        colors = trackerButtonColors(),
                        border = trackerButtonBorder(),
                    ) { Text("...") }
                }
            }
            if (!editing) {
                // The summary line is left out when the helper returns blank text.
                val summary = timelineReadableSummary(entity)
                if (summary.isNotBlank()) {
                    Text(
                        summary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // For note events the raw note text is not repeated here. For other types, a
                // non-blank note is shown under the summary.
                if (entity.eventType != "note" && !entity.noteText.isNullOrBlank()) {
                    Text(entity.noteText, style = MaterialTheme.typography.bodySmall)
                }
                if (entity.syncState != "synced") {
                    Text("Чака синхронизация", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
                }
                // Choosing edit closes the menu and opens the form, and choosing delete closes the
                // menu and opens the confirmation below, so only one dialog is open at a time.
                if (showActions) {
                    AlertDialog(
                        onDismissRequest = { showActions = false },
                        confirmButton = {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Button(
                                    onClick = {
                                        showActions = false
                                        editing = true
                                    },
                                    shape = trackerButtonShape(),
                                    colors = trackerButtonColors(),
                                    border = trackerButtonBorder(),
                                ) { Text("Редактирай") }
                                Button(
                                    onClick = {
                                        showActions = false
                                        showDelete = true
                                    },
                                    shape = trackerButtonShape(),
                                    colors = trackerButtonColors(),
                                    border = trackerButtonBorder(),
                                ) { Text("Изтрий") }
                            }
                        },
                        dismissButton = {
                            Button(
                                onClick = { showActions = false },
                                shape = trackerButtonShape(),
                                colors = trackerButtonColors(),
                                border = trackerButtonBorder(),
                            ) { Text("Затвори") }
                        },
                        title = { Text(eventTypeLabel(entity.eventType)) },
                        text = { Text(timelineActionSummary(entity)) },
                    )
                }
            } else {
                // When the subtype changes and the new subtype has exactly one unit, that unit is
                // picked. When it has several units, the previous unit stays as it was.
                if (subtypeOptions.isNotEmpty()) {
                    ChoiceDropdownField(
                        label = "Подтип",
                        value = subtype,
                        options = subtypeOptions,
                        onValueChange = {
                            subtype = it
                            val units = unitOptionsForSubtype(subtype)
                            if (units.size == 1) unit = units.first().first
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The Now button fills both start fields from the current date and time.
                DateTimeSection(
                    title = "Начало",
                    date = startDate,
                    time = startTime,
                    onDateChange = { startDate = it },
                    onTimeChange = { startTime = it },
                    onNow = {
                        startDate = currentDateInput()
                        startTime = currentTimeInput()
                    },
                )
                if (requiresDuration) {
                    DateTimeSection(
                        title = "Край",
                        date = endDate,
                        time = endTime,
                        onDateChange = { endDate = it },
                        onTimeChange = { endTime = it },
                        onNow = {
                            endDate = currentDateInput()
                            endTime = currentTimeInput()
                        },
                    )
                }
                // Amount and unit are editable only for feeding events. Save still always passes
                // both values, so other types send their initial values unchanged.
                if (entity.eventType == "feeding") {
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { amount = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Количество") },
                    )
                    ChoiceDropdownField(
                        label = "Единица",
                        value = unit,
                        options = unitOptionsForSubtype(subtype),
                        onValueChange = { unit = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Бележка") },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Save passes the raw field strings. If the start fields produce no date-time,
                    // the stored startsAt is sent unchanged, and end fields that produce none
                    // become null. The form closes right after the callback without waiting for a
                    // result, and closing reloads the fields from whatever entity arrives next.
                    Button(
                        onClick = {
                            onUpdate(
                                entity,
                                subtype,
                                amount,
                                unit,
                                note,
                                dateTimeStringOrNull(startDate, startTime) ?: entity.startsAt,
                                if (requiresDuration) dateTimeStringOrNull(endDate, endTime) else null,
                            )
                            editing = false
                        },
                        shape = trackerButtonShape(),
                        colors = trackerButtonColors(),
                        border = trackerButtonBorder(),
                    ) { Text("Запази") }
                    Button(
                        onClick = { editing = false },
                        shape = trackerButtonShape(),
                        colors = trackerButtonColors(),
                        border = trackerButtonBorder(),
                    ) { Text("Отказ") }
                    Button(
                        onClick = { showDelete = true },
                        shape = trackerButtonShape(),
                        colors = trackerButtonColors(),
                        border = trackerButtonBorder(),
                    ) { Text("Изтрий") }
                }
            }
        }
        // The delete confirmation sits outside the read and edit branches, so it opens from either
        // the actions menu or the form's delete button. Confirming hides the dialog before calling
        // onDelete.
        if (showDelete) {
            AlertDialog(
                onDismissRequest = { showDelete = false },
                confirmButton = {
                    Button(
                        onClick = {
                            showDelete = false
                            onDelete(entity)
                        },
                        shape = trackerButtonShape(),
                        colors = trackerButtonColors(),
                        border = trackerButtonBorder(),
                    ) { Text("Изтрий") }
                },
                dismissButton = {
                    Button(
                        onClick = { showDelete = false },
                        shape = trackerButtonShape(),
                        colors = trackerButtonColors(),
                        border = trackerButtonBorder(),
                    ) { Text("Отказ") }
                },
                title = { Text("Изтриване на запис") },
                text = { Text("Записът ще бъде изтрит.") },
            )
        }
    }
}

/**
 * For notes, this picks a category prefix by testing, in order: grade, homework, school schedule,
 * then contacts, expenses, documents, places and clothes. Each test checks the note's text prefix,
 * subtype, record_type or source_screen metadata, and the first match wins. For example, a note
 * with the homework text prefix whose source_screen is contacts is titled as homework.
 * Uncategorised notes use the view title, or a default label when that title is blank. Other event
 * types use eventTypeLabel.
 */
private fun timelineTitle(event: EventEntity): String =
    if (event.eventType == "note") {
        val noteText = event.noteText.orEmpty()
        val view = childLifeRecordView(event)
        val sourceScreen = metaText(event, "source_screen")
        when {
            noteText.startsWith("Оценка:") ||
                event.eventSubtype == "grade" ||
                metaText(event, "record_type") == "grade" -> "Оценка · ${view.title}"

            noteText.startsWith("Домашно:") ||
                event.eventSubtype == "homework" ||
                metaText(event, "record_type") == "homework" -> "Домашно · ${view.title}"

            // School schedule entries are recognised only by their text prefix, with no subtype or
            // metadata check.
            noteText.startsWith("Училищна програма:") -> "Час · ${view.title}"

            sourceScreen == "contacts" ||
                noteText.startsWith("Контакт:") -> "Контакт · ${view.title}"

            sourceScreen == "expenses" ||
                noteText.startsWith("Разход:") -> "Разход · ${view.title}"

            sourceScreen == "documents" ||
                noteText.startsWith("Документ:") -> "Документ · ${view.title}"

            sourceScreen == "places" ||
                noteText.startsWith("Място:") -> "Място · ${view.title}"

            sourceScreen == "clothes" ||
                noteText.startsWith("Дрехи:") -> "Дрехи · ${view.title}"

            else -> view.title.ifBlank { "Бележка" }
        }
    } else {
        eventTypeLabel(event.eventType)
    }

/**
 * For notes, this joins the view subtitle with at most the first two details and drops blanks.
 * Because take runs before filter, a blank first detail uses up one of the two slots. For example,
 * subtitle "A" with details ["", "B", "C"] gives "A · B". If both parts are empty, the result is
 * an empty string.
 */
private fun timelineReadableSummary(event: EventEntity): String =
    if (event.eventType == "note") {
        val view = childLifeRecordView(event)
        listOfNotNull(
            view.subtitle.takeIf { it.isNotBlank() },
            view.details.take(2).filter { it.isNotBlank() }.joinToString(" · ").takeIf { it.isNotBlank() },
        ).joinToString(" · ")
    } else {
        eventMetaText(event)
    }

/**
 * Care events pick an icon by subtype, with a generic icon for other care subtypes. Unknown event
 * types get a bullet.
 */
private fun timelineIcon(event: EventEntity): String =
    when (event.eventType) {
        "feeding" -> "🍼"
        "sleep" -> "😴"
        "health" -> "🌡️"
        "pumping" -> "🤱"
        "walk" -> "🚶"
        "play" -> "🧸"
        "growth" -> "📏"
        "note" -> "📝"
        "care" -> when (event.eventSubtype) {
            "bath" -> "🛁"
            "diaper_wet" -> "💧"
            "diaper_soiled" -> "💩"
            "potty_try", "potty_success" -> "🚽"
            "potty_accident" -> "⚠️"
            else -> "🧼"
        }
        else -> "•"
    }

/**
 * Builds the actions dialog text from the time line, the event metadata and the note, skipping
 * blank parts. If every part is blank, a prompt to choose an action is shown instead.
 */
private fun timelineActionSummary(event: EventEntity): String =
    listOf(
        timelineTimeLine(event),
        eventMetaText(event),
        event.noteText.orEmpty(),
    ).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Избери действие за този запис." }

/**
 * Takes characters 11 to 15 of startsAt, which are the HH:mm of a yyyy-MM-ddTHH:mm value. Values
 * shorter than 16 characters are shown whole.
 */
private fun timelineTimeLine(event: EventEntity): String {
    val startTime = if (event.startsAt.length >= 16) event.startsAt.substring(11, 16) else event.startsAt
    // An end shorter than 16 characters is treated as absent, so the line then shows only the
    // start time.
    val endTime = if (event.endsAt != null && event.endsAt.length >= 16) event.endsAt.substring(11, 16) else null
    // With an end, the result is the start and end times followed by durationLabel, for example
    // "08:30–10:15 · " plus that label.
    return if (!endTime.isNullOrBlank()) {
        "$startTime–$endTime · ${durationLabel(event.startsAt, event.endsAt)}"
    } else {
        startTime
    }
}
