package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.OutlinedButton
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
import org.jalnorix.amilia.ui.ScreenMode

internal val toddlerFeedingPresets = listOf(
    ToddlerFeedingPreset("Чаша мляко", "milk", "200", "ml", ""),
    ToddlerFeedingPreset("Шише мляко", "milk", "150", "ml", ""),
    ToddlerFeedingPreset("Пюре", "puree", "120", "g", ""),
    ToddlerFeedingPreset("Каша", "porridge", "150", "g", ""),
)

internal val toddlerMealPresets = listOf(
    ToddlerMealPreset("Закуска", "solid", "", "g", "Закуска"),
    ToddlerMealPreset("Обяд", "solid", "", "g", "Обяд"),
    ToddlerMealPreset("Следобедна закуска", "solid", "", "g", "Следобедна закуска"),
    ToddlerMealPreset("Вечеря", "solid", "", "g", "Вечеря"),
    ToddlerMealPreset("Отказ от храна", "solid", "", "g", "Отказа да яде"),
)

// The note prefixes are the ones the toddler development counter reads.
internal val toddlerNotePresets = listOf(
    ToddlerNotePreset("🗣️", "Нова дума", "Развитие: нова дума"),
    ToddlerNotePreset("🧩", "Ново умение", "Умение: ново умение"),
    ToddlerNotePreset("😊", "Добро настроение", "Настроение: добро"),
    ToddlerNotePreset("😣", "Капризи", "Настроение: капризи"),
)

@Composable
fun ToddlerDayScreen(
    state: RootUiState,
    onNavigateBack: () -> Unit,
    onSaveFeeding: (String, String, String, String, String) -> Unit,
    onStartSleep: (String, String) -> Unit,
    onStopSleep: (String) -> Unit,
    onSaveCare: (String, String, String) -> Unit,
    onStartPlay: (String, String) -> Unit,
    onStopPlay: (String) -> Unit,
    onSaveDatedNote: (String, String, ScreenMode, String) -> Unit,
    onDismissError: () -> Unit,
) {
    var date by remember { mutableStateOf(currentDateInput()) }
    var time by remember { mutableStateOf(currentTimeInput()) }
    var careSubtype by remember { mutableStateOf("diaper_wet") }
    var careNote by remember { mutableStateOf("") }
    val at = { dateTimeOrNow(date, time) }
    val openSleep = state.openIntervals.firstOrNull { it.eventType == "sleep" }
    val openPlay = state.openIntervals.firstOrNull { it.eventType == "play" }
    val today = todayDate()
    val events = state.recentEvents
        .filter { it.eventType in listOf("feeding", "sleep", "care", "play", "note") && eventTouchesDay(it, today) }
        .sortedByDescending { it.startsAt }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(onClick = onNavigateBack, shape = trackerButtonShape(), colors = trackerButtonColors(), border = trackerButtonBorder()) { BackButtonLabel() }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Денят на детето", style = MaterialTheme.typography.headlineSmall)
                Text("Бутоните записват веднага с този час.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.secondary)
                DateTimeSection("Кога", date, time, { date = it }, { time = it }) {
                    date = currentDateInput(); time = currentTimeInput()
                }
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Хранене", style = MaterialTheme.typography.titleMedium)
                toddlerFeedingPresets.forEach { p ->
                    PresetButton(p.title) { onDismissError(); onSaveFeeding(p.subtype, p.amount, p.unit, p.note, at()) }
                }
                toddlerMealPresets.forEach { p ->
                    PresetButton(p.title) { onDismissError(); onSaveFeeding(p.subtype, p.amount, p.unit, p.note, at()) }
                }
            }
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Сън и игра", style = MaterialTheme.typography.titleMedium)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (openSleep != null) {
                        Button(modifier = Modifier.weight(1f), onClick = { onDismissError(); onStopSleep(at()) }) { Text("Стоп сън (от ${openSleep.startedAt.takeLast(8)})") }
                    } else {
                        Button(modifier = Modifier.weight(1f), onClick = { onDismissError(); onStartSleep("", at()) }) { Text("Старт сън") }
                    }
                    if (openPlay != null) {
                        Button(modifier = Modifier.weight(1f), onClick = { onDismissError(); onStopPlay(at()) }) { Text("Стоп игра (от ${openPlay.startedAt.takeLast(8)})") }
                    } else {
                        Button(modifier = Modifier.weight(1f), onClick = { onDismissError(); onStartPlay("", at()) }) { Text("Старт игра") }
                    }
                }
            }
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Пампърс / гърне", style = MaterialTheme.typography.titleMedium)
                ChoiceDropdownField("Подтип", careSubtype, toddlerCareOptions(), { careSubtype = it }, Modifier.fillMaxWidth())
                OutlinedTextField(value = careNote, onValueChange = { careNote = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Бележка") })
                Button(modifier = Modifier.fillMaxWidth(), onClick = { onDismissError(); onSaveCare(careSubtype, careNote, at()) }) { Text("Запази грижа") }
            }
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Настроение и умения", style = MaterialTheme.typography.titleMedium)
                toddlerNotePresets.forEach { p ->
                    PresetButton("${p.emoji} ${p.title}", enabled = !state.isSaving) {
                        onDismissError(); onSaveDatedNote(p.note, at(), ScreenMode.TODDLER_DAY, "toddler_day")
                    }
                }
            }
        }

        ActivityHistoryCard("Днес", events, events.groupBy { eventDisplayDayKey(it) })
        Spacer(Modifier.height(32.dp))
    }
}

@Composable
private fun PresetButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled, shape = trackerButtonShape(), colors = trackerOutlinedButtonColors(), border = trackerButtonBorder()) { Text(label) }
}
