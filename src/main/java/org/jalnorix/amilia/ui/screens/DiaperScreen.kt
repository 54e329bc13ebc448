/*
 * Renders a care-logging screen for the selected subject: a form that collects a care subtype, a
 * note and a date and time and hands them to onSave, followed by a history of recent care events
 * grouped by day. Whether the subject is at the toddler stage changes the title, adds quick-pick
 * buttons, swaps the dropdown options and picks the starting subtype. Form values live in
 * remembered state inside this composition, while events and the error text are read from
 * RootUiState on each recomposition.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.ui.RootUiState

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DiaperScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onSave: (String, String, String?) -> Unit,
    onDismissError: () -> Unit,
) {
    val selectedSubject = state.selectedSubject
    val isToddler = nativeChildStageForSubject(selectedSubject) == NativeChildStage.TODDLER
    // The starting subtype is chosen once, when first composed; because remember has no key, a
    // later change of isToddler does not reset it.
    val subtype = remember { mutableStateOf(if (isToddler) "potty_try" else "diaper_wet") }
    val note = remember { mutableStateOf("") }
    // Date and time are captured at first composition; the onNow handler below refreshes both
    // together.
    val eventDate = remember { mutableStateOf(currentDateInput()) }
    val eventTime = remember { mutableStateOf(currentTimeInput()) }
    // Keeps only "care" events, orders them by the startsAt string from highest to lowest and caps
    // the list at 40, so both the history list and its groups see the same subset.
    val events = state.recentEvents.filter { it.eventType == "care" }.sortedByDescending { it.startsAt }.take(40)
    // Groups by the first ten characters of startsAt, or the whole string if it is shorter, and
    // orders the group keys descending so the highest key is shown first.
    val groupedEvents = events.groupBy { it.startsAt.take(10) }.toSortedMap(compareByDescending { it })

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
        ) {
            Text("Назад")
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (isToddler) "Гърне / грижа" else "Грижа", style = MaterialTheme.typography.headlineSmall)
                if (isToddler) {
                    Text(
                        "Следи опит, успех, инцидент и хигиена около гърнето.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each quick-pick button writes its code into the same subtype state as
                        // the dropdown below, so the dropdown shows the pick at once; a width
                        // fraction of 0.48 fits two buttons per row.
                        toddlerCareOptions().forEach { (code, label) ->
                            Button(
                                onClick = { subtype.value = code },
                                modifier = Modifier.fillMaxWidth(0.48f),
                                shape = trackerButtonShape(),
                                colors = trackerButtonColors(),
                                border = trackerButtonBorder(),
                            ) {
                                Text(label)
                            }
                        }
                    }
                }
                ChoiceDropdownField(
                    label = "Подтип",
                    value = subtype.value,
                    options = if (isToddler) toddlerCareOptions() else subtypeOptionsForEvent("care"),
                    onValueChange = { subtype.value = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Бележка") },
                )
                DateTimeSection(
                    title = "Кога",
                    date = eventDate.value,
                    time = eventTime.value,
                    onDateChange = { eventDate.value = it },
                    onTimeChange = { eventTime.value = it },
                    onNow = {
                        eventDate.value = currentDateInput()
                        eventTime.value = currentTimeInput()
                    },
                )
                // Clears any shown error before saving, so a message left from an earlier attempt
                // disappears and only an error from this save can show; the time argument may be
                // null, as onSave's type allows.
                Button(
                    onClick = {
                        onDismissError()
                        onSave(subtype.value, note.value, dateTimeStringOrNull(eventDate.value, eventTime.value))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Запази") }
                // The error comes from RootUiState, not local state, so it stays until
                // onDismissError or the state holder clears it.
                state.errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        }

        ActivityHistoryCard(
            title = "Последни грижи",
            events = events,
            grouped = groupedEvents,
        )

        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Pairs of subtype code and shown label: the code is what is stored and passed to onSave, the
 * label is only displayed, and list order sets the order of both the buttons and the dropdown
 * entries.
 */
internal fun toddlerCareOptions(): List<Pair<String, String>> = listOf(
    "potty_try" to "🚽 Опит на гърне",
    "potty_success" to "✅ Успешно гърне",
    "potty_accident" to "⚠️ Инцидент",
    "potty_help" to "🧻 Помощ / хигиена",
    "diaper_wet" to "💧 Мокър пампърс",
    "diaper_soiled" to "💩 Наакан пампърс",
)
