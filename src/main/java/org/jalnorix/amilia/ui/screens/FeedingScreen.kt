/*
 * Records feedings through a form and shows the 40 newest feeding events grouped by day. The form
 * keeps subtype, amount, unit, note, date and time in remembered state, and resets the unit
 * whenever the subtype changes. On save it hands all values to onSaveFeeding, with a time that
 * dateTimeOrNow never leaves empty. The same capped list and its day grouping feed
 * ActivityHistoryCard below the form.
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
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.ui.RootUiState

// The callbacks here take a non-null time, so a date or time that does not parse is sent as now,
// the moment the view model would pick for a missing one.
internal fun dateTimeOrNow(date: String, time: String): String =
    dateTimeStringOrNull(date, time) ?: dateTimeStringOrNull(currentDateInput(), currentTimeInput())!!

@Composable
fun FeedingScreen(
    state: RootUiState,
    onNavigateBack: () -> Unit,
    onSaveFeeding: (String, String, String, String, String) -> Unit,
    onDismissError: () -> Unit,
) {
    // Form state lasts while the screen stays composed, and nothing here clears it after a save,
    // so the fields keep their values for the next entry.
    var subtype by remember { mutableStateOf("milk") }
    var amount by remember { mutableStateOf("") }
    var unit by remember { mutableStateOf("ml") }
    var note by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(currentDateInput()) }
    var time by remember { mutableStateOf(currentTimeInput()) }
    // Newest first, at most 40, grouped by day with the newest day first.
    val events = state.recentFeedingEvents.sortedByDescending { it.startsAt }.take(40)
    // groupBy keeps encounter order, so within each day the feedings stay newest first.
    val grouped = events.groupBy { eventDisplayDayKey(it) }.toSortedMap(compareByDescending { it })

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(
            onClick = onNavigateBack,
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
        ) { BackButtonLabel() }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Хранене", style = MaterialTheme.typography.headlineSmall)
                // A new subtype also takes its first unit (milk in ml, the foods in g).
                ChoiceDropdownField("Подтип", subtype, subtypeOptionsForEvent("feeding"), {
                    subtype = it
                    // Each option is a key-label pair, and first().first is the key of the
                    // subtype's first unit.
                    unit = unitOptionsForSubtype(it).first().first
                })
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Количество") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                // Unit choices always follow the current subtype.
                ChoiceDropdownField("Мерна единица", unit, unitOptionsForSubtype(subtype), { unit = it })
                OutlinedTextField(value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка") })
                // The trailing lambda is the now action, resetting date and time together.
                DateTimeSection("Кога", date, time, { date = it }, { time = it }) {
                    date = currentDateInput(); time = currentTimeInput()
                }
                // The amount goes as typed; the view model reads it, a decimal comma included.
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onDismissError(); onSaveFeeding(subtype, amount, unit, note, dateTimeOrNow(date, time)) },
                    shape = trackerButtonShape(),
                    colors = trackerButtonColors(),
                    border = trackerButtonBorder(),
                ) { Text("Запази") }
                // The error appears inside the form card, right under the save button.
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }

        // Gets the same capped list and grouping, so the history shows at most 40 feedings.
        ActivityHistoryCard(
            title = "Последни хранения",
            events = events,
            grouped = grouped,
        )
        Spacer(modifier = Modifier.height(32.dp))
    }
}
