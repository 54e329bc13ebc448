/*
 * Lets the user ask Kesh about the selected child and shows the reply. stageContextSnapshot
 * condenses events, open intervals and growth for the chosen period into display texts and
 * promptLines. The screen shows the snapshot's title, summary, bullets and attention lines, and
 * buildStageKeshContextPrompt joins promptLines with newlines. Topic, period and question live in
 * RootUiState and change through callbacks, while the follow-up dialog's visibility and draft are
 * local. Every sending control is disabled while isAdvising is true.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.GrowthEntity
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.jalnorix.amilia.ui.RootUiState

/**
 * onQuickAdvice receives the text to send, from both the quick question buttons and the follow-up
 * dialog. onRequestAdvice takes no text.
 */
@Composable
fun KeshScreen(
    state: RootUiState,
    onNavigateBack: () -> Unit,
    onSetAdviceConcern: (String) -> Unit,
    onSetAdvicePeriodDays: (Int) -> Unit,
    onSetAdviceQuestion: (String) -> Unit,
    onRequestAdvice: () -> Unit,
    onQuickAdvice: (String) -> Unit,
    onDismissError: () -> Unit,
) {
    // The draft survives closing the dialog without sending and is cleared only after a send.
    var showExtraQuestion by remember { mutableStateOf(false) }
    var extraQuestion by remember { mutableStateOf("") }
    val stage = nativeChildStageForSubject(state.selectedSubject)
    // Rebuilt on every recomposition from the current state, so the summary follows new events and
    // period changes without separate storage.
    val context = stageContextSnapshot(stage, state.selectedSubject, state.recentEvents, state.openIntervals, state.growthRecords, state.advicePeriodDays)
    // The server's quick replies replace the built-in questions once an answer brings them.
    val quickQuestions = state.adviceItems.ifEmpty { context.quickQuestions }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Button(
                onClick = onNavigateBack,
                shape = trackerButtonShape(),
                colors = trackerButtonColors(),
                border = trackerButtonBorder(),
                content = ComposableSingletonsKeshScreenKt.buttonLambda,
            )
        }
        item {
            TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Кеш", style = MaterialTheme.typography.headlineSmall)
                    Text(context.title, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelLarge)
                    Text(context.summary, style = MaterialTheme.typography.titleMedium)
                    context.bullets.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                    context.attentionLines.forEach { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        item {
            TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Choosing a topic clears the error first, then reports the option key, such
                    // as "sleep", rather than its label.
                    ChoiceDropdownField("Тема", state.adviceConcern, keshConcernOptions(), { onDismissError(); onSetAdviceConcern(it) }, modifier = Modifier.fillMaxWidth())
                    Text("Период (дни)", style = MaterialTheme.typography.labelLarge)
                    // The periods are offered as strings for ToolChoiceRow and turned back into
                    // numbers with toInt. The current value is passed in its string form, so 7 is
                    // given as "7".
                    ToolChoiceRow(state.advicePeriodDays.toString(), listOf(1, 3, 7, 14, 30).map { it.toString() to it.toString() }) { onSetAdvicePeriodDays(it.toInt()) }
                    // A controlled field: every keystroke goes to onSetAdviceQuestion, and the
                    // text shown is whatever state holds.
                    OutlinedTextField(value = state.adviceQuestion, onValueChange = onSetAdviceQuestion, modifier = Modifier.fillMaxWidth(), label = { Text("Въпрос") }, minLines = 2)
                    // Disabled while isAdvising is true, so a second request cannot start before
                    // the first one ends.
                    Button(
                        onClick = {
                            onDismissError()
                            onRequestAdvice()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.isAdvising,
                        shape = trackerButtonShape(),
                        colors = trackerButtonColors(),
                        border = trackerButtonBorder(),
                    ) { Text("Питай Кеш") }
                }
            }
        }
        // The thinking row shows only while isAdvising is true, placed above any answer card.
        if (state.isAdvising) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp))
                    Text("Кеш мисли…", color = MaterialTheme.colorScheme.secondary)
                }
            }
        }
        state.adviceAnswer?.let { answer ->
            item {
                TrackerCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Отговор", style = MaterialTheme.typography.titleMedium)
                        Text(answer, style = MaterialTheme.typography.bodyMedium)
                        // The sources are listed under the Флагове heading only when there is at
                        // least one.
                        if (state.adviceSources.isNotEmpty()) {
                            Text("Флагове", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                            state.adviceSources.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                        }
                        // Opens the follow-up dialog. Its label reuses
                        // ComposableSingletonsKeshScreenKt.dialogTitleLambda, the same content as
                        // the dialog's title.
                        OutlinedButton(
                            onClick = { showExtraQuestion = true },
                            enabled = !state.isAdvising,
                            shape = trackerButtonShape(),
                            colors = trackerOutlinedButtonColors(),
                            border = trackerButtonBorder(),
                        ) { ComposableSingletonsKeshScreenKt.dialogTitleLambda() }
                    }
                }
            }
        }
        item {
            TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Бързи въпроси", style = MaterialTheme.typography.titleMedium)
                    // Each button passes its own text to onQuickAdvice, and all of them are
                    // disabled during a request.
                    quickQuestions.forEach { question ->
                        OutlinedButton(
                            onClick = {
                                onDismissError()
                                onQuickAdvice(question)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.isAdvising,
                            shape = trackerButtonShape(),
                            colors = trackerOutlinedButtonColors(),
                            border = trackerButtonBorder(),
                        ) { Text(question) }
                    }
                }
            }
        }
        state.errorMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        item(content = ComposableSingletonsKeshScreenKt.spacerLambda)
    }

    // Placed outside the LazyColumn because that block is not a composable scope. The dialog opens
    // in its own window.
    if (showExtraQuestion) {
        // Sending trims the draft, closes the dialog and clears the text. The button is enabled
        // only for non-blank text, so "  " cannot be sent and "  Защо?  " goes out as "Защо?".
        // Closing by tapping outside or with Откажи keeps the draft.
        AlertDialog(
            onDismissRequest = { showExtraQuestion = false },
            title = ComposableSingletonsKeshScreenKt.dialogTitleLambda,
            text = {
                OutlinedTextField(value = extraQuestion, onValueChange = { extraQuestion = it }, modifier = Modifier.fillMaxWidth(), placeholder = ComposableSingletonsKeshScreenKt.dialogTextLambda)
            },
            confirmButton = {
                Button(
                    onClick = {
                        showExtraQuestion = false
                        onDismissError()
                        onQuickAdvice(extraQuestion.trim())
                        extraQuestion = ""
                    },
                    enabled = extraQuestion.isNotBlank(),
                    shape = trackerButtonShape(),
                    colors = trackerButtonColors(),
                    border = trackerButtonBorder(),
                ) { Text("Питай") }
            },
            dismissButton = {
                OutlinedButton(onClick = { showExtraQuestion = false }, shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder()) { Text("Откажи") }
            },
        )
    }
}

/**
 * Each pair holds the key sent through onSetAdviceConcern and the label shown in the dropdown.
 */
private fun keshConcernOptions(): List<Pair<String, String>> = listOf(
    "routine" to "Режим",
    "sleep" to "Сън",
    "feeding" to "Хранене",
    "development" to "Развитие",
    "health" to "Здраве",
    "school" to "Училище",
)

/**
 * As a when expression over NativeChildStage it must cover every stage, so a new stage fails to
 * compile until it gets its own questions. The last question is shared by all stages.
 */
private fun keshQuickQuestions(stage: NativeChildStage): List<String> = when (stage) {
    NativeChildStage.BABY, NativeChildStage.TODDLER -> listOf("Нормален ли е режимът на сън?", "Храни ли се достатъчно?", "Какво да следя следващите дни?")
    NativeChildStage.KINDERGARTEN -> listOf("Достатъчно ли спи?", "Как да улесня сутрините преди градина?", "Какво да следя следващите дни?")
    NativeChildStage.SCHOOL, NativeChildStage.TEEN -> listOf("Достатъчно ли спи?", "Как да подредим седмицата?", "Какво да следя следващите дни?")
}

/**
 * What Kesh knows about the child for the chosen period: the stage and age, the count per event
 * type (most frequent first), the last feeding and sleep, what is running now and the latest
 * growth. promptLines is the text sent with the question.
 */
internal fun stageContextSnapshot(
    stage: NativeChildStage,
    subject: SubjectEntity?,
    events: List<EventEntity>,
    openIntervals: List<OpenIntervalEntity>,
    growth: List<GrowthEntity>,
    periodDays: Int,
): StageContextSnapshot {
    // Int times Long multiplies in Long, so the cutoff cannot overflow. For 7 days it lies
    // 604,800,000 ms before now.
    val since = System.currentTimeMillis() - periodDays * 86_400_000L
    // A startsAt that parseEventDateTime cannot read counts as 0 and so falls before the cutoff
    // for any of the offered periods.
    val inPeriod = events.filter { (parseEventDateTime(it.startsAt) ?: 0L) >= since }
    // Events are counted per eventType and ordered by count. Five sleeps and two feedings put the
    // sleep entry first, each written as its label, a colon and the number.
    val counts = inPeriod.groupingBy { it.eventType }.eachCount().entries.sortedByDescending { it.value }.map { "${eventTypeLabel(it.key)}: ${it.value}" }
    // Singular wording for one day, plural with the number otherwise: 14 gives "последните 14
    // дни".
    val span = if (periodDays == 1) "последния ден" else "последните $periodDays дни"
    val summary = "${inPeriod.size} записа за $span"
    // A non-blank ageLabel wins, and otherwise the raw birthDate is used. With neither, or with no
    // subject, age is null and the prompt leaves it out.
    val age = subject?.ageLabel?.takeIf { it.isNotBlank() } ?: subject?.birthDate?.let { "рождена дата $it" }
    // All open intervals are listed whatever the period, with startedAt exactly as stored.
    val running = openIntervals.map { "Тече: ${eventTypeLabel(it.eventType)} от ${it.startedAt}" }
    // The latest record is chosen by comparing measuredAt as text, and its first ten characters
    // head the line. Missing measurements are skipped, so a record with none ends right after the
    // colon.
    val latestGrowth = growth.maxByOrNull { it.measuredAt }?.let { g ->
        "Последен растеж (${g.measuredAt.take(10)}): " + listOfNotNull(
            g.weightKg?.let { "тегло ${trimAmount(it)} кг" },
            g.heightCm?.let { "ръст ${trimAmount(it)} см" },
            g.headCircumferenceCm?.let { "обиколка на главата ${trimAmount(it)} см" },
        ).joinToString(", ")
    }
    // Order: child and stage, then the period summary with its counts (or "няма" when there are
    // none), the last feeding and sleep, the running intervals, and finally growth. Absent lines
    // are dropped. The last feeding and sleep are searched among all given events, not only those
    // in the period, by comparing startsAt as text.
    val promptLines = listOfNotNull(
        "Дете: ${subject?.displayName.orEmpty()}, етап: ${stage.label}" + (age?.let { ", възраст: $it" } ?: ""),
        "$summary: " + counts.joinToString(", ").ifBlank { "няма" },
        events.filter { it.eventType == "feeding" }.maxOfOrNull { it.startsAt }?.let { "Последно хранене: $it" },
        events.filter { it.eventType == "sleep" }.maxOfOrNull { it.startsAt }?.let { "Последен сън: $it" },
    ) + running + listOfNotNull(latestGrowth)
    // The arguments in order are the stage label, summary, counts, the stage's built-in questions,
    // the running lines and the prompt lines.
    return StageContextSnapshot(stage.label, summary, counts, keshQuickQuestions(stage), running, promptLines)
}

// The context text RootViewModel.requestAdvice adds below the question.
fun buildStageKeshContextPrompt(
    stage: NativeChildStage,
    subject: SubjectEntity?,
    events: List<EventEntity>,
    openIntervals: List<OpenIntervalEntity>,
    growth: List<GrowthEntity>,
    periodDays: Int,
): String = stageContextSnapshot(stage, subject, events, openIntervals, growth, periodDays).promptLines.joinToString("\n")
