/*
 * Builds the Compose screen for entering one growth measurement (weight, height, head
 * circumference, note, date and time) and for listing the saved measurements by day. The form
 * values live only in local remembered state and are passed to onSaveGrowth as raw, unparsed
 * strings, so any validation happens in whoever handles that callback. The list reads
 * state.growthRecords, groups records on the first ten characters of measuredAt, and orders the
 * groups by descending string comparison.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.util.Locale

import org.jalnorix.amilia.data.db.entity.GrowthEntity
import org.jalnorix.amilia.ui.RootUiState

@Composable
fun GrowthScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onSaveGrowth: (String, String, String, String, String?) -> Unit,
    onDismissError: () -> Unit,
) {
    // Plain remember keeps these across recompositions but not across configuration changes, and
    // nothing here resets them after a save.
    var weightInput by remember { mutableStateOf("") }
    var heightInput by remember { mutableStateOf("") }
    var headCircumferenceInput by remember { mutableStateOf("") }
    var noteInput by remember { mutableStateOf("") }
    // Date and time start at the moment of first composition, not the moment Save is pressed.
    var dateInput by remember { mutableStateOf(currentDateInput()) }
    var timeInput by remember { mutableStateOf(currentTimeInput()) }
    // Records grouped by day (first 10 chars of the timestamp), newest day first
    val grouped: Map<String, List<GrowthEntity>> = state.growthRecords
        .groupBy { it.measuredAt.take(10) }
        .toSortedMap(compareByDescending { it })

    // Scroll comes before padding, so the 20dp inset scrolls along with the content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(onClick = onBack, shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { Text("← Назад към Дом") }

        TrackerCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Растеж", style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(weightInput, { weightInput = it }, label = { Text("Тегло (kg)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedTextField(heightInput, { heightInput = it }, label = { Text("Ръст (cm)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedTextField(headCircumferenceInput, { headCircumferenceInput = it }, label = { Text("Обиколка на главата (cm)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedTextField(noteInput, { noteInput = it }, label = { Text("Бележка") }, modifier = Modifier.fillMaxWidth())
            // The last lambda sets both date and time back to the current moment together.
            DateTimeSection("Кога е измерването", dateInput, timeInput, { dateInput = it }, { timeInput = it }, { dateInput = currentDateInput(); timeInput = currentTimeInput() })
            // The old error is cleared before saving, so a message shown afterwards can only come
            // from this save attempt.
            Button(onClick = { onDismissError(); onSaveGrowth(weightInput, heightInput, headCircumferenceInput, noteInput, dateTimeStringOrNull(dateInput, timeInput)) }, modifier = Modifier.fillMaxWidth()) { Text("Запази измерване") }
            // The error text is drawn under the form only while state.errorMessage is non-null.
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } }

        TrackerCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Последни измервания", style = MaterialTheme.typography.titleMedium)
            // This checks the ungrouped list, which is empty exactly when grouped is empty.
            if (state.growthRecords.isEmpty()) Text("Още няма измервания.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            else grouped.forEach { (day, records) ->
                Text(dayHeader(day), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Within a day, records keep the order they have in state.growthRecords, because
                // groupBy preserves encounter order.
                records.forEach { r -> TrackerCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) {
                    // The last eight characters of measuredAt serve as the time label for the
                    // entry.
                    Text(r.measuredAt.takeLast(8), style = MaterialTheme.typography.titleSmall)
                    // Null measurements are skipped, and fmt trims whole numbers, so 3.0 kg shows
                    // as "3" and 3.456 kg as "3.46".
                    val parts = listOfNotNull(r.weightKg?.let { "Тегло ${fmt(it)} kg" }, r.heightCm?.let { "Ръст ${fmt(it)} cm" }, r.headCircumferenceCm?.let { "Глава ${fmt(it)} cm" })
                    // If a record has no measurements at all, this summary line is left out and
                    // only the time and note remain.
                    if (parts.isNotEmpty()) Text(parts.joinToString(" · "))
                    r.noteText?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                } } }
            }
            }
        } }

        // The trailing space keeps the last card clear of the bottom edge when scrolled to the
        // end.
        Spacer(Modifier.height(32.dp))
    }
}

// Whole numbers without decimals, otherwise two decimal places
private fun fmt(v: Double) = if (v % 1.0 == 0.0) v.toInt().toString() else "%.2f".format(Locale.US, v)
