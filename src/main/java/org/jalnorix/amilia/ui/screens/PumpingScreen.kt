/*
 * Renders the pumping screen: a card that either ends the open pumping interval or opens a new
 * one, a form that saves a single pumping record, and a history of recent pumping entries. All
 * data arrives through RootUiState, and every change leaves through the passed-in callbacks. The
 * screen itself holds only unsaved form text as remembered Compose state. Each action button calls
 * onDismissError before its own callback. Whether the start or the stop controls appear depends
 * only on whether the state has an open interval of type "pumping".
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

@Composable
fun PumpingScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onSavePump: (String, String, String?) -> Unit,
    onStartPump: (String, String?) -> Unit,
    onStopPump: (String?) -> Unit,
    onDismissError: () -> Unit
) {
    // Only the first open interval whose eventType is "pumping" is used. Any others are ignored,
    // and null switches the card to the start controls.
    val openInterval = state.openIntervals.firstOrNull { it.eventType == "pumping" }
    var pumpAmount by remember { mutableStateOf("") }
    // The note is seeded from the open interval only on first composition, because remember has no
    // key, so later changes to openInterval do not reset it. The same variable backs both the
    // start note field and the record note field, so typing in one shows in the other.
    var pumpNote by remember { mutableStateOf(openInterval?.noteText.orEmpty()) }
    // Each of the three date and time pairs (start, stop, record) is captured once when the screen
    // first composes. It stays fixed until edited or refreshed through its section's reset action.
    var pumpStartDate by remember { mutableStateOf(currentDateInput()) }
    var pumpStartTime by remember { mutableStateOf(currentTimeInput()) }
    var pumpStopDate by remember { mutableStateOf(currentDateInput()) }
    var pumpStopTime by remember { mutableStateOf(currentTimeInput()) }
    var pumpRecordDate by remember { mutableStateOf(currentDateInput()) }
    var pumpRecordTime by remember { mutableStateOf(currentTimeInput()) }
    // Events are sorted newest first by startsAt string order before take(40), so the 40 kept are
    // the latest. With fewer events, all of them are kept.
    val pumpingEvents = state.recentEvents
        .filter { it.eventType == "pumping" }
        .sortedByDescending { it.startsAt }
        .take(40)
    // Events are grouped on the first ten characters of startsAt, and the descending comparator
    // puts the greatest key first. Within a group, the newest-first order of pumpingEvents
    // survives, because groupBy keeps encounter order.
    val groupedPumpingEvents = pumpingEvents.groupBy { it.startsAt.take(10) }.toSortedMap(compareByDescending { it })

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Button(
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
            onClick = onBack
        ) { Text("<") }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Изцеждане", style = MaterialTheme.typography.headlineSmall)
                if (openInterval != null) {
                    // Shows only the last eight characters of startedAt.
                    Text("Активно от ${openInterval.startedAt.takeLast(8)}")
                    DateTimeSection(
                        "Край на интервала",
                        pumpStopDate,
                        pumpStopTime,
                        { pumpStopDate = it },
                        { pumpStopTime = it },
                        { pumpStopDate = currentDateInput(); pumpStopTime = currentTimeInput() }
                    )
                    // An old error is cleared before the stop is attempted. The stop time is
                    // passed as whatever dateTimeStringOrNull returns for the two fields.
                    Button(onClick = {
                        onDismissError()
                        onStopPump(dateTimeStringOrNull(pumpStopDate, pumpStopTime))
                    }, modifier = Modifier.fillMaxWidth()) {
                        Text("Завърши записа")
                    }
                } else {
                    OutlinedTextField(
                        value = pumpNote,
                        onValueChange = { pumpNote = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Бележка") }
                    )
                    DateTimeSection(
                        "Начало на интервала",
                        pumpStartDate,
                        pumpStartTime,
                        { pumpStartDate = it },
                        { pumpStartTime = it },
                        { pumpStartDate = currentDateInput(); pumpStartTime = currentTimeInput() }
                    )
                    // Starts an interval with the shared note and the chosen start time, clearing
                    // the error first in the same way.
                    Button(onClick = {
                        onDismissError()
                        onStartPump(pumpNote, dateTimeStringOrNull(pumpStartDate, pumpStartTime))
                    }, modifier = Modifier.fillMaxWidth()) {
                        Text("Отвори нов запис")
                    }
                }
                // The amount stays raw text. The decimal keyboard only shapes what the keyboard
                // offers, and onSavePump receives the string unparsed.
                OutlinedTextField(
                    value = pumpAmount,
                    onValueChange = { pumpAmount = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Количество") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                OutlinedTextField(
                    value = pumpNote,
                    onValueChange = { pumpNote = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Забележка") }
                )
                DateTimeSection(
                    "Кога е записът",
                    pumpRecordDate,
                    pumpRecordTime,
                    { pumpRecordDate = it },
                    { pumpRecordTime = it },
                    { pumpRecordDate = currentDateInput(); pumpRecordTime = currentTimeInput() }
                )
                // Saving a record does not depend on an open interval. This button appears in both
                // branches and sends the amount, the shared note and the record time.
                Button(onClick = {
                    onDismissError()
                    onSavePump(pumpAmount, pumpNote, dateTimeStringOrNull(pumpRecordDate, pumpRecordTime))
                }, modifier = Modifier.fillMaxWidth()) {
                    Text("Запиши изцеждане")
                }
                // Shown whenever the state carries an errorMessage. This screen never sets the
                // message itself.
                state.errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        }

        // Receives both the flat list and the grouped map built above, which hold the same events,
        // at most 40.
        ActivityHistoryCard("Последни изцеждания", pumpingEvents, groupedPumpingEvents)

        // Adds 32 dp of blank space after the history inside the scrolling column.
        Spacer(modifier = Modifier.height(32.dp))
    }
}
