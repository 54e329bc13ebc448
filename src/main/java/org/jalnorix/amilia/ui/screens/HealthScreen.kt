/*
 * Shows a form for logging a health entry, with a list of recent health entries below it.
 * HealthScreen holds the form fields in remembered local state. On save, it clears any shown error
 * through onDismissError, then passes the subtype, a note built by buildHealthNote and a date-time
 * string or null to onSave. The history is taken from state.recentEvents: health events only,
 * newest first, at most 40, grouped by the start of startsAt.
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
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.ui.RootUiState

@Composable
fun HealthScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onSave: (String, String, String?) -> Unit,
    onDismissError: () -> Unit,
) {
    // remember keeps these field values across recompositions. Nothing in the save handler resets
    // them, so the entered text stays after saving.
    var type by remember { mutableStateOf("temperature") }
    var symptoms by remember { mutableStateOf("") }
    var doctor by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(currentDateInput()) }
    var time by remember { mutableStateOf(currentTimeInput()) }
    // startsAt is compared as a string, so ordering is lexical. take(40) runs after sorting and
    // keeps the first 40 in that order. Fewer events yield all of them, and none yields an empty
    // list.
    val history = state.recentEvents
        .filter { it.eventType == "health" }
        .sortedByDescending { it.startsAt }
        .take(40)
    // Keys are the first ten characters of startsAt. The descending comparator orders these keys
    // in reverse string order, so zero-padded date prefixes come newest first.
    val groups = history
        .groupBy { it.startsAt.take(10) }
        .toSortedMap(compareByDescending { it })

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onBack, shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { Text("Назад") }
        TrackerCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Здраве", style = MaterialTheme.typography.headlineSmall)
                ChoiceDropdownField("Подтип", type, subtypeOptionsForEvent("health"), { type = it }, Modifier.fillMaxWidth())
                OutlinedTextField(symptoms, { symptoms = it }, label = { Text("Симптоми") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(doctor, { doctor = it }, label = { Text("Лекар") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(note, { note = it }, label = { Text("Бележка") }, modifier = Modifier.fillMaxWidth())
                // The third callback resets both date and time to the current values together.
                DateTimeSection("Кога", date, time, { date = it }, { time = it }, { date = currentDateInput(); time = currentTimeInput() })
                // The error is cleared before onSave so that an earlier message is not left
                // showing. Any new errorMessage in state appears under this button.
                Button(
                    onClick = {
                        onDismissError()
                        onSave(type, buildHealthNote(symptoms, doctor, note), dateTimeStringOrNull(date, time))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Запази")
                }
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        ActivityHistoryCard("Последни здравни записи", history, groups)
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Each part is trimmed, and blank parts are dropped. For example, symptoms " cough ", doctor ""
 * and note "rest" give "Симптоми: cough\nrest". If all three are blank, the result is "".
 */
private fun buildHealthNote(
    symptoms: String,
    doctor: String,
    note: String,
): String =
    listOfNotNull(
        symptoms.trim().takeIf { it.isNotBlank() }?.let { "Симптоми: $it" },
        doctor.trim().takeIf { it.isNotBlank() }?.let { "Лекар: $it" },
        note.trim().takeIf { it.isNotBlank() },
    ).joinToString("\n")
