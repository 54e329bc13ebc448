/*
 * Lists a child's expenses, kept as note events, with a per-category summary and a separate form
 * for adding one. ExpensesScreen filters state.recentEvents and groups the result through
 * expenseSlices into category totals. Those totals feed both the hero total and the proportional
 * bars of ExpenseCategoriesCard, while a local flag swaps the summary and list for ExpenseAddCard.
 * The form writes a labelled note through buildExpenseNote, including a category-key line that
 * expenseCategoryKey later reads back, so new entries land in the right slice. Each ExpenseRow can
 * open a raw edit panel or delete its event through the callbacks passed down.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.RootUiState
import org.jalnorix.amilia.ui.ScreenMode

@Composable
fun ExpensesScreen(
    state: RootUiState,
    onNavigateBack: () -> Unit,
    onSaveDatedNote: (String, String?, ScreenMode, String) -> Unit,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
    onDismissError: () -> Unit,
) {
    // Remembered flag choosing between the form and the summary with list; it returns to false
    // whenever the screen re-enters composition.
    var showAddForm by remember { mutableStateOf(false) }
    val stage = nativeChildStageForSubject(state.selectedSubject)
    // Expenses are note events marked by the note prefix or by meta, newest first.
    val expenses = state.recentEvents
        .filter { event -> event.eventType == "note" && (event.noteText.orEmpty().startsWith("Разход:") || metaText(event, "source_screen") == "expenses") }
        .sortedByDescending { it.startsAt }
    // Slices come from every matching expense, not only the 80 rendered rows, so totals cover the
    // whole filtered list.
    val slices = expenseSlices(expenses)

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
        // The hero total is the sum of all slice amounts, formatted by trimAmount.
        SharedModuleHeroCard(
            title = "Разходи",
            stageTitle = stage,
            statLabel = "Общо",
            statValue = trimAmount(slices.sumOf { it.amount }),
            description = "Разходи по категории. Първо виждаш списъка; добавянето е отделно.",
            showAction = !showAddForm,
            onDismiss = { showAddForm = false },
            onAction = { showAddForm = true },
        )
        if (showAddForm) {
            // Saving closes the form before forwarding, dropping its typed values; a failure shows
            // only through state.errorMessage further down.
            ExpenseAddCard(
                state = state,
                onDismissError = onDismissError,
                onSave = { note, occurredAt, mode, source ->
                    showAddForm = false
                    onSaveDatedNote(note, occurredAt, mode, source)
                },
            )
        } else {
            // The category summary appears only in list mode, above the list.
            ExpenseCategoriesCard(slices)
            TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Всички разходи", style = MaterialTheme.typography.titleLarge)
                    if (expenses.isEmpty()) {
                        Text("Няма въведени разходи за този профил.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // At most the 80 newest expenses get a row.
                    expenses.take(80).forEach { ExpenseRow(it, onUpdateEvent, onDeleteEvent) }
                }
            }
        }
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Slice colours go by rank and wrap after six, so the seventh largest category reuses the first
 * colour (index 6 % 6 = 0).
 */
private val expenseSliceColors = listOf(Color(0xFF5B8DEF), Color(0xFFF2994A), Color(0xFF27AE60), Color(0xFFEB5757), Color(0xFF9B51E0), Color(0xFF828282))

/**
 * Every key offered in the form's category dropdown, in display order; labels come from
 * expenseCategoryLabel.
 */
private val expenseCategoryKeys = listOf("kindergarten_fee", "kindergarten_supplies", "school", "supplies", "lunch", "allowance", "budget", "clothes", "health", "sport", "transport", "other")

// The category key saved with the note ("КатегорияКлюч"), else the meta category, else "other".
internal fun expenseCategoryKey(event: EventEntity): String = noteOrMeta(event, "КатегорияКлюч", "category").ifBlank { "other" }

// One slice per category, the largest total first; amounts are read with amountNumber.
internal fun expenseSlices(expenses: List<EventEntity>): List<ExpenseSlice> =
    expenses.groupBy { expenseCategoryKey(it) }.entriesByAmountDescending().mapIndexed { index, entry ->
        ExpenseSlice(expenseCategoryLabel(entry.key), entry.amountTotal(), entry.value.size, expenseSliceColors[index % expenseSliceColors.size])
    }

@Composable
private fun ExpenseCategoriesCard(slices: List<ExpenseSlice>) {
    // The largest slice sets the full bar width. With no slices, or a largest total of 0 or less,
    // 1.0 is used so the division below never divides by zero.
    val largest = slices.maxOfOrNull { it.amount }?.takeIf { it > 0.0 } ?: 1.0
    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("По категории", style = MaterialTheme.typography.titleMedium)
            slices.forEach { slice ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(slice.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text("${trimAmount(slice.amount)} · ${slice.count}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                }
                // Bar width is amount over largest, clamped to 0.02..1: totals of 120 and 30 give
                // a full and a quarter-width bar, and a 0 total still shows a 2 percent sliver.
                Box(Modifier.fillMaxWidth((slice.amount / largest).toFloat().coerceIn(0.02f, 1f)).height(8.dp).background(slice.color, trackerButtonShape()))
            }
        }
    }
}

@Composable
private fun ExpenseRow(
    event: EventEntity,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
) {
    // Keyed on localId, so the edit flag resets when this row position is reused for another
    // event, as when the unkeyed list shifts.
    var editing by remember(event.localId) { mutableStateOf(false) }
    val note = event.noteText.orEmpty()
    TrackerCard(modifier = Modifier.fillMaxWidth(), backgroundColor = MaterialTheme.colorScheme.surfaceVariant) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    // Notes from ExpenseAddCard always carry a "Разход" line, since
                    // buildExpenseNote falls back to the category label for an empty item; this
                    // fallback serves records found only through meta.
                    Text(recordLine(note, "Разход").ifBlank { expenseCategoryLabel(expenseCategoryKey(event)) }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // Category label, amount and day are joined by " · " with blank parts dropped.
                    Text(
                        listOf(expenseCategoryLabel(expenseCategoryKey(event)), amountFromEventOrNote(event), dayHeader(eventDisplayDayKey(event))).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                    recordLine(note, "Бележка").takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                // Edit only sets the flag for the panel below; delete goes straight to
                // onDeleteEvent.
                ChildLifeCanonicalCornerActions(onEdit = { editing = true }, onDelete = { onDeleteEvent(event) })
            }
            // The panel's trailing lambda closes it again.
            if (editing) ChildLifeCanonicalRawEditPanel(event, onUpdateEvent) { editing = false }
        }
    }
}

@Composable
private fun ExpenseAddCard(
    state: RootUiState,
    onDismissError: () -> Unit,
    onSave: (String, String?, ScreenMode, String) -> Unit,
) {
    val stage = nativeChildStageForSubject(state.selectedSubject)
    // Starts at the first quick preset for the stage, e.g. "supplies" for SCHOOL and "clothes" for
    // a stage without its own list.
    var category by remember { mutableStateOf(expenseStagePresets(stage).first().key) }
    var item by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(currentDateInput()) }
    var time by remember { mutableStateOf(currentTimeInput()) }

    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Добави разход", style = MaterialTheme.typography.titleLarge)
            // A quick category replaces the current choice; the dropdown below offers all keys,
            // including ones outside the stage presets.
            SharedPresetStrip("Бързи категории", expenseStagePresets(stage)) { category = it.key }
            ChoiceDropdownField("Категория", category, expenseCategoryKeys.map { it to expenseCategoryLabel(it) }, { category = it }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = item, onValueChange = { item = it }, modifier = Modifier.fillMaxWidth(), label = { Text("За какво") }, singleLine = true)
            OutlinedTextField(value = amount, onValueChange = { amount = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Сума") }, singleLine = true)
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
            // onDismissError clears an old error before saving. The button is enabled only when
            // cleanAmountInput(amount) parses as a Double and state.isSaving is false. The item
            // may stay empty, since buildExpenseNote fills the title from the category.
            Button(
                onClick = {
                    onDismissError()
                    onSave(buildExpenseNote(category, item, amount, note), dateTimeStringOrNull(date, time), ScreenMode.EXPENSES, "expenses")
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSaving && cleanAmountInput(amount).toDoubleOrNull() != null,
                shape = trackerButtonShape(),
                colors = trackerButtonColors(),
                border = trackerButtonBorder(),
            ) { Text("Запази разход") }
        }
    }
}

// Quick categories for the child's stage; keys are expense category keys.
private fun expenseStagePresets(stage: NativeChildStage): List<SharedModulePreset> = when (stage) {
    // The first key of each list becomes the form's starting category.
    NativeChildStage.KINDERGARTEN -> listOf("kindergarten_fee", "kindergarten_supplies", "clothes", "sport")
    NativeChildStage.SCHOOL -> listOf("supplies", "lunch", "clothes", "sport")
    NativeChildStage.TEEN -> listOf("budget", "supplies", "lunch", "sport")
    else -> listOf("clothes", "kindergarten_fee")
}.map { SharedModulePreset(it, expenseCategoryLabel(it), "") }

// The amount line carries the label that amountFromEventOrNote/amountNumber read (left empty in
// ChildLifeRecordUi.kt), so the totals find it; the amount is kept as cleanAmountInput gives it.
internal fun buildExpenseNote(category: String, item: String, amount: String, note: String): String = buildList {
    // An empty item takes the category label, so an item left blank with category "lunch" writes
    // the lunch label as the title.
    add("Разход: ${item.trim().ifBlank { expenseCategoryLabel(category) }}")
    add(": ${cleanAmountInput(amount)}")
    // The raw key, not its label, is stored so expenseCategoryKey can place the note in its slice
    // without any meta.
    add("КатегорияКлюч: $category")
    // The free-text line is added only when non-blank after trimming.
    note.trim().takeIf { it.isNotBlank() }?.let { add("Бележка: $it") }
}.joinToString("\n")
