/*
 * Renders the reminder settings screen for the selected subject and shows a summary of what is
 * switched on. NotificationsScreen holds no state of its own: it reads everything from RootUiState
 * and sends each change up through the callbacks, so the screen only changes when the caller
 * supplies new state. The feeding and sleep hints come from the subject's age in whole months,
 * which ageInMonths derives from the birth date. The top card (switches and interval buttons) and
 * the preview card both take the same hint values, so the two cards always show the same numbers.
 */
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
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.jalnorix.amilia.data.auth.ReminderSettings
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.jalnorix.amilia.ui.RootUiState

/**
 * Each switch and interval callback calls onDismissError before the setter, so any error on screen
 * is cleared before the new change goes out.
 */
@Composable
fun NotificationsScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onSetFeedingEnabled: (Boolean) -> Unit,
    onSetFeedingIntervalHours: (Int) -> Unit,
    onSetSleepEnabled: (Boolean) -> Unit,
    onSetSleepIntervalHours: (Int) -> Unit,
    onSetMonthlyAnniversaryEnabled: (Boolean) -> Unit,
    onDismissError: () -> Unit,
) {
    val settings = state.reminderSettings
    val subject = state.selectedSubject
    // Both hints are recomputed on every recomposition from the selected subject. With no subject,
    // or an age that cannot be worked out, both fall back to 3 hours.
    val suggestedFeedingInterval = suggestedFeedingIntervalHours(subject)
    val suggestedSleepInterval = suggestedSleepReminderHours(subject)

    // verticalScroll comes before padding, so the 20dp padding belongs to the scrolling content
    // and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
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
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Известия",
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    text = "Активен профил: ${subject?.displayName ?: "—"}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                NotificationToggleRow(
                    title = "Хранене",
                    subtitle = "Напомняне през ${settings.feedingIntervalHours} ч. · ориентир ${suggestedFeedingInterval} ч.",
                    checked = settings.feedingEnabled,
                    onCheckedChange = {
                        onDismissError()
                        onSetFeedingEnabled(it)
                    },
                )
                // The selected interval is not limited to these options. If settings hold a value
                // outside 2, 3 or 4, no button is marked.
                IntervalChoiceRow(
                    selectedHours = settings.feedingIntervalHours,
                    options = listOf(2, 3, 4),
                    onSelect = {
                        onDismissError()
                        onSetFeedingIntervalHours(it)
                    },
                )
                Divider()
                NotificationToggleRow(
                    title = "Сън",
                    subtitle = "Напомняне през ${settings.sleepIntervalHours} ч. · ориентир ${suggestedSleepInterval} ч.",
                    checked = settings.sleepEnabled,
                    onCheckedChange = {
                        onDismissError()
                        onSetSleepEnabled(it)
                    },
                )
                // The sleep choices go up to 5, which is the highest value
                // suggestedSleepReminderHours can return.
                IntervalChoiceRow(
                    selectedHours = settings.sleepIntervalHours,
                    options = listOf(2, 3, 4, 5),
                    onSelect = {
                        onDismissError()
                        onSetSleepIntervalHours(it)
                    },
                )
                Divider()
                NotificationToggleRow(
                    title = "Месечинка",
                    subtitle = "Напомняне за пълен месец от датата на раждане.",
                    checked = settings.monthlyAnniversaryEnabled,
                    onCheckedChange = {
                        onDismissError()
                        onSetMonthlyAnniversaryEnabled(it)
                    },
                )
            }
        }
        NotificationPreviewCard(subject, settings, suggestedFeedingInterval, suggestedSleepInterval)
        // The error text is shown only while errorMessage is non-null.
        state.errorMessage?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun NotificationToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the text column all the width the switch leaves free, so long subtitles
        // wrap and the switch stays at the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
        )
    }
}

@Composable
private fun IntervalChoiceRow(
    selectedHours: Int,
    options: List<Int>,
    onSelect: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every option becomes an equal-width button. The current value is marked only by a bullet
        // prefix, and tapping any button, including the current one, calls onSelect with its
        // hours.
        options.forEach { hours ->
            val label = if (hours == selectedHours) "• ${hours}ч" else "${hours}ч"
            OutlinedButton(
                onClick = { onSelect(hours) },
                modifier = Modifier.weight(1f),
            ) {
                Text(label)
            }
        }
    }
}

@Composable
private fun NotificationPreviewCard(
    subject: SubjectEntity?,
    settings: ReminderSettings,
    suggestedFeedingInterval: Int,
    suggestedSleepInterval: Int,
) {
    TrackerCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Преглед",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // listOfNotNull keeps only the enabled reminders, in a fixed order. For example,
            // feeding on at 3h, sleep off and monthly on gives two labels joined as "хранене 3ч,
            // месечинка". When all three are off, the list is empty and the fallback line is shown
            // instead.
            val enabledLabels = listOfNotNull(
                if (settings.feedingEnabled) "хранене ${settings.feedingIntervalHours}ч" else null,
                if (settings.sleepEnabled) "сън ${settings.sleepIntervalHours}ч" else null,
                if (settings.monthlyAnniversaryEnabled) "месечинка" else null,
            )
            Text(
                text = if (enabledLabels.isEmpty()) {
                    "Няма включени известия."
                } else {
                    "Включени: ${enabledLabels.joinToString(", ")}"
                },
            )
            // The age line appears only when the subject exists and ageLabel is non-null and not
            // blank.
            subject?.ageLabel?.takeIf { it.isNotBlank() }?.let { age ->
                Text(
                    text = "Възраст: $age",
                )
            }
            Text(
                text = "Ориентири: хранене ${suggestedFeedingInterval}ч, сън ${suggestedSleepInterval}ч.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}

private fun suggestedFeedingIntervalHours(subject: SubjectEntity?): Int {
    // A null subject and an unknown age both lead to the same default of 3 hours.
    val ageMonths = subject?.ageInMonths() ?: return 3
    return when {
        // Only the first month is treated differently. A subject aged 0 months gets 2 hours, and
        // any later age gets 3.
        ageMonths < 1 -> 2
        else -> 3
    }
}

private fun suggestedSleepReminderHours(subject: SubjectEntity?): Int {
    val ageMonths = subject?.ageInMonths() ?: return 3
    return when {
        // The sleep hint rises with age: 2 months gives 3 hours, 7 months gives 4, and 12 months
        // or more gives 5.
        ageMonths < 3 -> 3
        ageMonths < 12 -> 4
        else -> 5
    }
}

/** Full months since the birth date (yyyy-MM-dd prefix); null if missing, unparsable or in the future. */
private fun SubjectEntity.ageInMonths(): Int? {
    // Only the first 10 characters are used, so a value with a time suffix still parses. A value
    // shorter than 10 characters yields null.
    val birthDay = birthDate?.take(10)?.takeIf { it.length == 10 } ?: return null
    // runCatching turns any exception thrown by parsing or by the calendar code into null through
    // getOrNull.
    return runCatching {
        // Strict parsing rejects field values outside their range, such as month 13, instead of
        // rolling them into the next month or year.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            isLenient = false
        }
        val birth = Calendar.getInstance()
        // This return leaves ageInMonths itself, because the runCatching lambda is inline.
        val parsed = formatter.parse(birthDay) ?: return null
        birth.time = parsed
        val now = Calendar.getInstance()
        // Parsing gives midnight of the birth day, so a birth earlier on the current day still
        // counts as in the past and yields 0 months.
        if (birth.after(now)) return null
        // The count first uses only year and month. Born in month m of one year and checked in
        // month m+2 of the same year, the result is 2 before the day check.
        var months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12 +
            now.get(Calendar.MONTH) - birth.get(Calendar.MONTH)
        // A month counts only once its day of the month is reached. Born on day 31 and checked on
        // day 15 two months later, the count drops from 2 to 1.
        if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            months -= 1
        }
        // The result is clamped so it is never negative.
        months.coerceAtLeast(0)
    }.getOrNull()
}
