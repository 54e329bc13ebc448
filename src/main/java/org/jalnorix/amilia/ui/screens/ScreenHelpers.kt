package org.jalnorix.amilia.ui.screens

import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.jalnorix.amilia.data.db.entity.EventEntity

// Every timestamp built here has this form; the parser below also reads "yyyy-MM-dd HH:mm" and the ISO "T" forms.
private val eventTimestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val timeInputFormat = DateTimeFormatter.ofPattern("H:mm")
private val dayHeaderFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")

// ── Date and time inputs ──

// Today as a yyyy-MM-dd input value.
fun currentDateInput(): String = LocalDate.now().toString()

// The current time as an HH:mm input value.
fun currentTimeInput(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))

// Today's day key (yyyy-MM-dd), the same text as currentDateInput().
fun todayDate(): String = currentDateInput()

/**
 * Joins a yyyy-MM-dd date and an H:mm time into "yyyy-MM-dd HH:mm:ss"; null when either part does
 * not parse, so callers fall back to "now".
 */
fun dateTimeStringOrNull(date: String, time: String): String? = runCatching {
    LocalDate.parse(date.trim()).atTime(LocalTime.parse(time.trim(), timeInputFormat)).format(eventTimestampFormat)
}.getOrNull()

private fun parseEventLocalDateTime(text: String?): LocalDateTime? =
    text?.let { runCatching { LocalDateTime.parse(it.trim().replace(' ', 'T')) }.getOrNull() }

// Epoch milliseconds of a stored timestamp in the device zone; null when it does not parse.
fun parseEventDateTime(text: String): Long? =
    parseEventLocalDateTime(text)?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()

// The date input of a timestamp; a missing or unparsable one gives today.
fun datePart(value: String?): String = parseEventLocalDateTime(value)?.toLocalDate()?.toString() ?: currentDateInput()

// The HH:mm input of a timestamp; a missing or unparsable one gives the current time.
fun timePart(value: String?): String = parseEventLocalDateTime(value)?.format(DateTimeFormatter.ofPattern("HH:mm")) ?: currentTimeInput()

// The yyyy-MM-dd day an event is listed under: the day it starts.
fun eventDisplayDayKey(event: EventEntity): String =
    parseEventLocalDateTime(event.startsAt)?.toLocalDate()?.toString() ?: event.startsAt.take(10)

// "Днес", "Вчера" or dd.MM.yyyy for a yyyy-MM-dd key; any other key is shown as it is.
fun dayHeader(dayKey: String): String {
    val day = runCatching { LocalDate.parse(dayKey) }.getOrNull() ?: return dayKey
    return when (day) {
        LocalDate.now() -> "Днес"
        LocalDate.now().minusDays(1) -> "Вчера"
        else -> day.format(dayHeaderFormat)
    }
}

// 95 minutes gives "1ч 35м", 35 gives "35м".
internal fun minutesLabel(minutes: Long): String {
    val h = minutes / 60
    val m = minutes % 60
    return if (h > 0) "${h}ч ${m}м" else "${m}м"
}

// Length of start..end; "" when either end is missing or unparsable, and a negative span counts as 0.
fun durationLabel(startsAt: String, endsAt: String?): String {
    val start = parseEventLocalDateTime(startsAt) ?: return ""
    val end = parseEventLocalDateTime(endsAt) ?: return ""
    return minutesLabel(Duration.between(start, end).toMinutes().coerceAtLeast(0L))
}

internal fun elapsedLabel(startedAt: String): String {
    val startedAtMillis = parseEventDateTime(startedAt) ?: 0L
    if (startedAtMillis <= 0L) return "Тече"
    // Negative elapsed time, from a start in the future, is clamped to 0. For example, 95
    // minutes gives h=1, m=35, shown as "Тече 1ч 35м".
    val elapsedMinutes = ((System.currentTimeMillis() - startedAtMillis).coerceAtLeast(0L) / 60_000L).toInt()
    val h = elapsedMinutes / 60
    val m = elapsedMinutes % 60
    return if (h > 0) "Тече ${h}ч ${m}м" else "Тече ${m}м"
}

// ── Intervals and days ──

private fun dayBounds(day: String): Pair<LocalDateTime, LocalDateTime>? =
    runCatching { LocalDate.parse(day).atStartOfDay() }.getOrNull()?.let { it to it.plusDays(1) }

// Minutes of the event's start..end span that fall on the given yyyy-MM-dd day; 0 without an end.
fun overlapMinutesForDay(event: EventEntity, day: String): Int {
    val (dayStart, dayEnd) = dayBounds(day) ?: return 0
    val start = parseEventLocalDateTime(event.startsAt) ?: return 0
    val end = parseEventLocalDateTime(event.endsAt) ?: return 0
    val from = maxOf(start, dayStart)
    val to = minOf(end, dayEnd)
    return if (to > from) Duration.between(from, to).toMinutes().toInt() else 0
}

// True when the event's span (its start alone when it has no end) lies at least partly on the day.
fun eventTouchesDay(event: EventEntity, day: String): Boolean {
    val (dayStart, dayEnd) = dayBounds(day) ?: return false
    val start = parseEventLocalDateTime(event.startsAt) ?: return event.startsAt.startsWith(day)
    val end = parseEventLocalDateTime(event.endsAt) ?: start
    return start < dayEnd && end >= dayStart
}

/**
 * Time since the newest event of the given types ended (or started), e.g. "Последно преди 1ч 5м".
 * elapsedTick only makes callers recompute it as time passes.
 */
fun lastActivityLabel(events: List<EventEntity>, eventTypes: List<String>, elapsedTick: Int): String {
    val last = events.filter { it.eventType in eventTypes }.mapNotNull { parseEventLocalDateTime(it.endsAt ?: it.startsAt) }.maxOrNull()
        ?: return "Няма записи"
    return "Последно преди ${minutesLabel(Duration.between(last, LocalDateTime.now()).toMinutes().coerceAtLeast(0L))}"
}

// Today's totals: sleep, walk and play minutes within today, feedings and care records started today.
fun buildHomeTodaySummary(events: List<EventEntity>): HomeTodaySummary {
    val today = todayDate()
    fun minutes(type: String) = events.filter { it.eventType == type }.sumOf { overlapMinutesForDay(it, today) }.toLong()
    fun count(type: String) = events.count { it.eventType == type && eventDisplayDayKey(it) == today }
    return HomeTodaySummary(
        sleepLine = "Сън днес: ${minutesLabel(minutes("sleep"))}",
        feedingLine = "Хранения днес: ${count("feeding")}",
        walkLine = "Разходка днес: ${minutesLabel(minutes("walk"))}",
        playLine = "Игра днес: ${minutesLabel(minutes("play"))}",
        careLine = "Грижа днес: ${count("care")}",
    )
}

// ── Event labels ──

internal fun eventTypeLabel(eventType: String): String {
    return when (eventType) {
        "sleep" -> "Сън"
        "walk" -> "Разходка"
        "play" -> "Игра"
        "pumping" -> "Изцеждане"
        "feeding" -> "Хранене"
        "care" -> "Грижа"
        "health" -> "Здраве"
        "growth" -> "Растеж"
        "note" -> "Бележка"
        else -> "Дейност"
    }
}

/**
 * The first value is the stored subtype, the second its label. Types without subtypes give an empty
 * list.
 */
fun subtypeOptionsForEvent(eventType: String): List<Pair<String, String>> = when (eventType) {
    "feeding" -> listOf("milk" to "Мляко", "puree" to "Пюре", "porridge" to "Каша", "solid" to "Твърда храна")
    "care" -> listOf("diaper_wet" to "Мокър пампърс", "diaper_soiled" to "Наакан пампърс", "bath" to "Къпане", "cream" to "Крем")
    "health" -> listOf("temperature" to "Температура", "symptom" to "Симптом", "medicine" to "Лекарство", "checkup" to "Преглед")
    else -> emptyList()
}

// Milk is measured in ml, the other foods in g; an unknown subtype offers both.
fun unitOptionsForSubtype(subtype: String): List<Pair<String, String>> = when (subtype) {
    "milk" -> listOf("ml" to "ml")
    "puree", "porridge", "solid" -> listOf("g" to "g")
    else -> listOf("ml" to "ml", "g" to "g")
}

// 120.0 gives "120", 12.50 gives "12.5".
fun trimAmount(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

// Subtype label and amount, e.g. "Мляко · 120 ml"; blank parts are left out.
fun eventMetaText(event: EventEntity): String {
    val subtype = event.eventSubtype.orEmpty()
    val subtypeLabel = subtypeOptionsForEvent(event.eventType).firstOrNull { it.first == subtype }?.second ?: subtype
    val amount = event.amountValue?.let { "${trimAmount(it)} ${event.amountUnit.orEmpty()}".trim() }.orEmpty()
    return listOf(subtypeLabel, amount).filter { it.isNotBlank() }.joinToString(" · ")
}

// ── School days ──

// Rank of a weekday key by its first three letters, "mon" (0) to "sun" (6); any other key sorts last.
fun String.dayOrder(): Int {
    val index = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").indexOf(trim().take(3).lowercase())
    return if (index >= 0) index else 7
}

// ── Presets of the shared modules ──

// Quick contact roles for the child's stage; keys are the role keys of the contacts form.
fun contactStagePresets(stage: NativeChildStage): List<SharedModulePreset> = when (stage) {
    NativeChildStage.BABY, NativeChildStage.TODDLER -> listOf(
        SharedModulePreset("pediatrician", "Педиатър", ""),
        SharedModulePreset("relative", "Роднина", ""),
        SharedModulePreset("emergency", "Спешен контакт", ""),
    )
    NativeChildStage.KINDERGARTEN -> listOf(
        SharedModulePreset("kindergarten_teacher", "Учител в градина", ""),
        SharedModulePreset("pediatrician", "Педиатър", ""),
        SharedModulePreset("emergency", "Спешен контакт", ""),
    )
    NativeChildStage.SCHOOL, NativeChildStage.TEEN -> listOf(
        SharedModulePreset("class_teacher", "Класен ръководител", ""),
        SharedModulePreset("coach", "Треньор", ""),
        SharedModulePreset("course_teacher", "Преподавател / курс", ""),
        SharedModulePreset("emergency", "Спешен контакт", ""),
    )
}

// Quick document types for the child's stage; keys are the type keys of the documents form.
fun documentStagePresets(stage: NativeChildStage): List<SharedModulePreset> {
    val common = listOf(
        SharedModulePreset("health", "Здравен документ", ""),
        SharedModulePreset("permission", "Декларация / разрешение", ""),
    )
    return when (stage) {
        NativeChildStage.KINDERGARTEN -> listOf(SharedModulePreset("kindergarten", "Детска градина", "")) + common
        NativeChildStage.SCHOOL, NativeChildStage.TEEN -> listOf(SharedModulePreset("course", "Курс / спорт", "")) + common
        else -> common
    }
}
