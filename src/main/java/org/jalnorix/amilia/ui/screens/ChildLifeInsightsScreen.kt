/*
 * Builds the insights screen for the selected child from events already held in the UI state. It
 * merges the recent, feeding and sleep lists, picks a range of 1, 7 or 30 days ending today, and
 * derives per-day summaries, period totals, daily averages, per-hour rhythm cells and counts by
 * event type. Everything is recomputed on each recomposition, and the chosen period is the only
 * local state. The composable then lays the figures out as metric tiles, text cards, bars and
 * small charts. The helper functions below are plain functions of events and day keys.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.Period
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.RootUiState

@Composable
fun ChildLifeInsightsScreen(state: RootUiState, onNavigateBack: () -> Unit) {
    // The period is kept as the key text the choice row uses, and parsed only when building the
    // range.
    var periodDays by remember { mutableStateOf("7") }
    val range = insightDateRange(periodDays.toInt())
    // The feeding and sleep lists may hold events that recentEvents has too; each event counts once.
    val events = (state.recentEvents + state.recentFeedingEvents + state.recentSleepEvents).distinctBy { it.localId }
    val days = range.dayKeys.map { daySummary(events, it) }
    val summary = periodInsightSummary(events, range)
    val average = averageInsightSummary(summary, range)
    // Only events whose day key falls in the range feed the type counts and the hour rhythm.
    val inRange = events.filter { eventDisplayDayKey(it) in range.dayKeys }
    // Sorted by count, largest first. The sort is stable, so ties keep the order in which groupBy
    // first met each type.
    val buckets = inRange.groupBy { it.eventType }.map { InsightBucket(eventTypeLabel(it.key), it.value.size) }.sortedByDescending { it.count }
    val trends = listOf(
        TrendGroup("Хранения", days.map { TrendValue(it.dayKey.takeLast(2), it.feedings) }),
        TrendGroup("Сън (мин)", days.map { TrendValue(it.dayKey.takeLast(2), it.sleepMin) }),
        TrendGroup("Разходка (мин)", days.map { TrendValue(it.dayKey.takeLast(2), it.walkMin) }),
        TrendGroup("Игра (мин)", days.map { TrendValue(it.dayKey.takeLast(2), it.playMin) }),
    )
    val rhythm = listOf(
        RhythmTypeRow("Сън", Color(0xFF5C6BC0), hourCells(inRange, "sleep")),
        RhythmTypeRow("Хранене", Color(0xFFEF8A3C), hourCells(inRange, "feeding")),
        RhythmTypeRow("Разходка", Color(0xFF43A047), hourCells(inRange, "walk")),
        RhythmTypeRow("Игра", Color(0xFFD81B60), hourCells(inRange, "play")),
    )
    val metrics = listOf(
        ModuleMetric("Хранения", summary.feedings, Color(0xFFEF8A3C)),
        ModuleMetric("Сън", summary.sleepCount, Color(0xFF5C6BC0)),
        ModuleMetric("Разходки", summary.walkCount, Color(0xFF43A047)),
        ModuleMetric("Игра", summary.playCount, Color(0xFFD81B60)),
        ModuleMetric("Грижа", summary.careCount, Color(0xFF00897B)),
        ModuleMetric("Здраве", summary.healthCount, Color(0xFFE53935)),
    )
    // Null when the child has no usable birth date, which drops the recommendation line from the
    // sleep card.
    val recommendation = sleepRecommendationFor(state.selectedSubject?.birthDate)
    // Newest first, because the fixed-width timestamp text sorts in time order.
    val growth = state.growthRecords.sortedByDescending { it.measuredAt }
    val cards = listOf(
        SummaryCardData("Хранене", "${summary.feedings} хранения", listOf(
            "Мляко: ${trimAmount(summary.milkMl)} ml",
            "Пюре: ${trimAmount(summary.pureeG)} g · Каша: ${trimAmount(summary.porridgeG)} g · Твърда: ${trimAmount(summary.solidG)} g",
            "Средно на ден: ${insightAverage(average.feedings)} хранения, ${insightAverage(average.milkMl)} ml мляко",
        )),
        SummaryCardData("Сън", insightMinutes(summary.sleepMin), listOfNotNull(
            "${summary.sleepCount} периода сън",
            "Средно на ден: ${insightMinutes(average.sleepMin.toInt())} (дневен ${insightMinutes(average.sleepDayMin.toInt())}, нощен ${insightMinutes(average.sleepNightMin.toInt())})",
            recommendation?.let { r ->
                val avg = average.sleepMin
                // Compares the average minutes per day with the range. For 12–16 h, that is
                // 720–960 min, so an average of 800 reads as within it.
                r.label + when {
                    r.minMinutes != null && avg < r.minMinutes -> " · средно под нея"
                    r.maxMinutes != null && avg > r.maxMinutes -> " · средно над нея"
                    else -> " · средно в нея"
                }
            },
        )),
        SummaryCardData("Движение", insightMinutes(summary.walkMin + summary.playMin), listOf(
            "Разходки: ${summary.walkCount} · ${insightMinutes(summary.walkMin)}",
            "Игра: ${summary.playCount} · ${insightMinutes(summary.playMin)}",
            "Средно на ден: ${insightMinutes(average.walkMin.toInt())} разходка, ${insightMinutes(average.playMin.toInt())} игра",
        )),
        SummaryCardData("Растеж", growth.firstOrNull()?.let { dayHeader(datePart(it.measuredAt)) } ?: "Няма измервания", growth.firstOrNull()?.let { g ->
            listOfNotNull(
                g.weightKg?.let { "Тегло: ${trimAmount(it)} kg" },
                g.heightCm?.let { "Ръст: ${trimAmount(it)} cm" },
                g.headCircumferenceCm?.let { "Глава: ${trimAmount(it)} cm" },
            )
        }.orEmpty()),
    )

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(
            onClick = onNavigateBack,
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
            content = ComposableSingletonsChildLifeInsightsScreenKt.back,
        )

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Обобщение", style = MaterialTheme.typography.headlineSmall)
                // Choosing a period updates the remembered state, and the recomposition recomputes
                // every figure above.
                ToolChoiceRow(periodDays, listOf("1" to "1 ден", "7" to "7 дни", "30" to "30 дни")) { periodDays = it }
                Text("${range.label}: ${dayHeader(range.startKey)} – ${dayHeader(range.endKey)}", color = MaterialTheme.colorScheme.secondary)
                // Six metrics in rows of three give two rows of equal-width tiles.
                metrics.chunked(3).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { metric ->
                            Column(
                                modifier = Modifier.weight(1f).background(metric.color.copy(alpha = 0.15f), RoundedCornerShape(12.dp)).padding(10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(metric.value.toString(), style = MaterialTheme.typography.titleLarge, color = metric.color)
                                Text(metric.label, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }

        cards.forEach { card ->
            TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(card.title, style = MaterialTheme.typography.titleMedium)
                    Text(card.primary, style = MaterialTheme.typography.headlineSmall)
                    card.lines.forEach { Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall) }
                    // Bars are drawn only when there is some sleep, which also keeps sleepMin from
                    // being a zero divisor.
                    if (card.title == "Сън" && summary.sleepMin > 0) {
                        listOf(
                            StageBar("Дневен сън", summary.sleepDayMin, summary.sleepMin),
                            StageBar("Нощен сън", summary.sleepNightMin, summary.sleepMin),
                        ).forEach { bar -> InsightBar("${bar.label}: ${insightMinutes(bar.value)}", bar.value.toFloat() / bar.total, Color(0xFF5C6BC0)) }
                    }
                }
            }
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Тенденции по дни", style = MaterialTheme.typography.titleMedium)
                trends.forEach { group ->
                    val max = group.values.maxOfOrNull { it.value }?.coerceAtLeast(1) ?: 1
                    Text(group.label, style = MaterialTheme.typography.bodyMedium)
                    Row(modifier = Modifier.fillMaxWidth().height(64.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
                        group.values.forEach { point ->
                            Box(
                                modifier = Modifier.weight(1f).fillMaxHeight(point.value.toFloat() / max)
                                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp)),
                            )
                        }
                    }
                    // Day numbers under the bars only while they still fit.
                    if (group.values.size <= 7) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                            group.values.forEach { point ->
                                Text("${point.label}: ${point.value}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Ритъм през деня", style = MaterialTheme.typography.titleMedium)
                rhythm.forEach { row ->
                    val max = row.cells.maxOrNull()?.coerceAtLeast(1) ?: 1
                    Text(row.label, style = MaterialTheme.typography.bodySmall)
                    Row(modifier = Modifier.fillMaxWidth().height(14.dp), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                        row.cells.forEach { cell ->
                            Box(modifier = Modifier.weight(1f).fillMaxHeight().background(row.color.copy(alpha = 0.08f + 0.92f * cell / max)))
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Four equal-width labels across 24 cells, so each one starts above hours 0,
                    // 6, 12 and 18.
                    listOf("0:00", "6:00", "12:00", "18:00").forEach { Text(it, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall) }
                }
            }
        }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Записи по вид", style = MaterialTheme.typography.titleMedium)
                if (buckets.isEmpty()) Text("Няма записи за периода", color = MaterialTheme.colorScheme.secondary)
                // Bars are scaled to the most frequent type, and the minimum of 1 guards an empty
                // list.
                val max = buckets.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
                buckets.forEach { bucket -> InsightBar("${bucket.label}: ${bucket.count}", bucket.count.toFloat() / max, MaterialTheme.colorScheme.primary) }
            }
        }
        Spacer(modifier = Modifier.height(32.dp))
    }
}

// A labelled horizontal bar whose filled part is fraction (0..1) of the full width.
@Composable
private fun InsightBar(label: String, fraction: Float, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Box(modifier = Modifier.fillMaxWidth().height(10.dp).background(color.copy(alpha = 0.15f), RoundedCornerShape(5.dp))) {
            // The fraction is clamped, so a value outside 0..1 still draws within the track.
            Box(modifier = Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().background(color, RoundedCornerShape(5.dp)))
        }
    }
}

// The last periodDays days up to today, oldest first.
internal fun insightDateRange(periodDays: Int, today: LocalDate = LocalDate.now()): InsightDateRange {
    // For 7 days, the keys run from today minus 6 through today as LocalDate ISO text. Fewer than
    // one day leaves no keys, and first() then throws.
    val keys = (periodDays - 1 downTo 0).map { today.minusDays(it.toLong()).toString() }
    // A one-day range is labelled as today; longer ranges show their length.
    return InsightDateRange(keys.first(), keys.last(), keys, if (periodDays == 1) "Днес" else "Последните $periodDays дни")
}

// A sleep that starts from 19:00 to before 7:00 counts as night sleep, any other as day sleep.
private fun isNightSleep(event: EventEntity): Boolean = timePart(event.startsAt).take(2).toInt().let { it >= 19 || it < 7 }

/**
 * Counts and amounts of the events that start on the day; minutes of sleep, walk and play are the
 * parts of their spans that fall on the day.
 */
internal fun daySummary(events: List<EventEntity>, dayKey: String): DaySummary {
    val day = events.filter { eventDisplayDayKey(it) == dayKey }
    // Feeding amounts add up amountValue for one subtype among the day's events, counting a
    // missing amount as 0.
    fun amount(subtype: String) = day.filter { it.eventType == "feeding" && it.eventSubtype == subtype }.sumOf { it.amountValue ?: 0.0 }
    fun minutes(type: String, filter: (EventEntity) -> Boolean = { true }) =
        events.filter { it.eventType == type && filter(it) }.sumOf { overlapMinutesForDay(it, dayKey) }
    // A whole span is day or night sleep by its start hour alone, so a 22:00–06:00 sleep adds
    // night minutes to both days it touches.
    val sleepDayMin = minutes("sleep") { !isNightSleep(it) }
    val sleepNightMin = minutes("sleep", ::isNightSleep)
    return DaySummary(
        dayKey, dayHeader(dayKey), day.count { it.eventType == "feeding" },
        amount("milk"), amount("puree"), amount("porridge"), amount("solid"),
        sleepDayMin, sleepNightMin, sleepDayMin + sleepNightMin, minutes("walk"), minutes("play"),
        day.count { it.eventType == "care" }, day.count { it.eventType == "health" },
    )
}

// The day summaries of the range added up; sleep, walk and play counts are the events starting in it.
internal fun periodInsightSummary(events: List<EventEntity>, range: InsightDateRange): PeriodInsightSummary {
    val days = range.dayKeys.map { daySummary(events, it) }
    // Counts include only events starting inside the range, while minutes also take the
    // overlapping part of an earlier sleep. A count can therefore be 0 while its minutes are not.
    fun count(type: String) = events.count { it.eventType == type && eventDisplayDayKey(it) in range.dayKeys }
    return PeriodInsightSummary(
        days.sumOf { it.feedings }, days.sumOf { it.milkMl }, days.sumOf { it.pureeG }, days.sumOf { it.porridgeG }, days.sumOf { it.solidG },
        count("sleep"), days.sumOf { it.sleepDayMin }, days.sumOf { it.sleepNightMin }, days.sumOf { it.sleepMin },
        count("walk"), days.sumOf { it.walkMin }, count("play"), days.sumOf { it.playMin },
        days.sumOf { it.careCount }, days.sumOf { it.healthCount },
    )
}

// The period totals divided by the number of days in the range.
private fun averageInsightSummary(summary: PeriodInsightSummary, range: InsightDateRange): AverageInsightSummary {
    // Every total is divided by the range's day count. For example, 21 feedings over 7 days give
    // 3.0.
    val n = range.daysCount.toDouble()
    return AverageInsightSummary(
        summary.feedings / n, summary.milkMl / n, summary.pureeG / n, summary.porridgeG / n, summary.solidG / n,
        summary.sleepCount / n, summary.sleepDayMin / n, summary.sleepNightMin / n, summary.sleepMin / n,
        summary.walkCount / n, summary.walkMin / n, summary.playCount / n, summary.playMin / n,
    )
}

// Number of events of the type that start in each hour of the day (24 cells).
private fun hourCells(events: List<EventEntity>, type: String): List<Int> {
    // Only start hours count, so a sleep from 23:00 to 02:00 fills only cell 23.
    val hours = events.filter { it.eventType == type }.map { timePart(it.startsAt).take(2).toInt() }
    return (0 until 24).map { h -> hours.count { it == h } }
}

// Sleep per 24 hours recommended for the child's age; null without a birth date.
private fun sleepRecommendationFor(birthDate: String?): SleepRecommendation? {
    // take(10) keeps the date of a timestamp. A null or unparsable date is caught by runCatching,
    // and the function returns null.
    val birth = runCatching { LocalDate.parse(birthDate?.take(10)) }.getOrNull() ?: return null
    val months = Period.between(birth, LocalDate.now()).toTotalMonths()
    // Bands by whole months of age. A 5-month-old falls in 4–11 months and gets 12–16 hours.
    val (min, max) = when {
        months < 4 -> 14 to 17
        months < 12 -> 12 to 16
        months < 36 -> 11 to 14
        months < 72 -> 10 to 13
        months < 156 -> 9 to 12
        months < 216 -> 8 to 10
        else -> 7 to 9
    }
    // Hours become minutes for the comparison with averages, so 12–16 becomes 720–960.
    return SleepRecommendation(min * 60, max * 60, "Препоръка за възрастта: $min–$max ч. сън на денонощие")
}

private fun insightMinutes(minutes: Int): String = minutesLabel(minutes.toLong())

/**
 * Rounds to one decimal place, so 2.345 becomes 23.45 → 23 → 2.3 before trimAmount formats it.
 */
private fun insightAverage(value: Double): String = trimAmount(Math.round(value * 10) / 10.0)
