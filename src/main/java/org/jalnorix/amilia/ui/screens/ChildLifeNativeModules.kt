/*
 * Picks a child's age stage from the subject's birth date and, from that stage, the list of home
 * modules to show. It then drops modules that per-subject preferences switch off, and builds short
 * summary lines from the subject's events for each module and for a "today" overview. Preferences
 * live in one semicolon-separated string: nativeModulePrefsMap decodes it and
 * nativeModulePrefsEncode writes it back. Nothing is cached; every call re-reads the current clock
 * through Calendar and todayDate(), so results can change between calls.
 */
package org.jalnorix.amilia.ui.screens

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.jalnorix.amilia.ui.ScreenMode

/**
 * Maps age in months to a stage: 0–11 is BABY, 12–35 TODDLER, 36–83 KINDERGARTEN, 84–179 SCHOOL,
 * and 180 or more TEEN. For example, 40 months gives KINDERGARTEN. A null subject, or a birth date
 * that is missing, unparsable or in the future, returns BABY before the thresholds are checked.
 */
internal fun nativeChildStageForSubject(subject: SubjectEntity?): NativeChildStage {
    val ageMonths = nativeAgeMonths(subject?.birthDate) ?: return NativeChildStage.BABY
    return when {
        ageMonths < 12 -> NativeChildStage.BABY
        ageMonths < 36 -> NativeChildStage.TODDLER
        ageMonths < 84 -> NativeChildStage.KINDERGARTEN
        ageMonths < 180 -> NativeChildStage.SCHOOL
        else -> NativeChildStage.TEEN
    }
}

/**
 * The when has no else branch, so it must cover every NativeChildStage value; a new stage fails to
 * compile until it gets a branch here. Each call builds a fresh list.
 */
internal fun nativeModuleCatalogForSubject(subject: SubjectEntity?): List<NativeHomeModule> {
    return when (nativeChildStageForSubject(subject)) {
        NativeChildStage.BABY -> babyNativeModules()
        NativeChildStage.TODDLER -> toddlerNativeModules()
        NativeChildStage.KINDERGARTEN -> kindergartenNativeModules()
        NativeChildStage.SCHOOL -> schoolNativeModules()
        NativeChildStage.TEEN -> teenNativeModules()
    }
}

/**
 * Each baby module lists a single event type. None of these ids has its own branch in
 * nativeHomeLinesForModule, so every line comes from lastActivityLabel with that type.
 */
private fun babyNativeModules(): List<NativeHomeModule> = listOf(
    NativeHomeModule("feeding", "", "", "Мляко, пюре, каша, твърда", ScreenMode.FEEDING, listOf("feeding")),
    NativeHomeModule("sleep", "", "", "Старт / стоп на интервал", ScreenMode.SLEEP, listOf("sleep")),
    NativeHomeModule("walk", "", "", "Излизане навън и време", ScreenMode.WALK, listOf("walk")),
    NativeHomeModule("play", "", "", "Активна игра и занимания", ScreenMode.PLAY, listOf("play")),
    NativeHomeModule("care", "", "", "Памперс, къпане, крем", ScreenMode.DIAPER, listOf("care")),
    NativeHomeModule("health", "", "", "Симптом, лекарство, температура", ScreenMode.HEALTH, listOf("health")),
    NativeHomeModule("pumping", "", "", "Интервал и запис", ScreenMode.PUMPING, listOf("pumping")),
    NativeHomeModule("growth", "", "", "Тегло, ръст, глава", ScreenMode.GROWTH, listOf("growth"))
)

/**
 * toddler_day lists several event types, and potty opens ScreenMode.DIAPER while listing care.
 * Timeline, gallery, insights and kesh pass no type list, so they rely on the constructor's
 * default. Gallery and kesh have no summary branch, so they reach lastActivityLabel with that
 * default.
 */
private fun toddlerNativeModules(): List<NativeHomeModule> = listOf(
    NativeHomeModule("toddler_day", "", "", "Храна, сън, гърне, настроение и умения", ScreenMode.TODDLER_DAY, listOf("feeding", "sleep", "care", "walk", "play", "note")),
    NativeHomeModule("feeding", "", "", "Хапване, отказ, бележки", ScreenMode.FEEDING, listOf("feeding")),
    NativeHomeModule("sleep", "", "", "Дневен сън и режим", ScreenMode.SLEEP, listOf("sleep")),
    NativeHomeModule("potty", "", "", "Опит, успех, инцидент", ScreenMode.DIAPER, listOf("care")),
    NativeHomeModule("play", "", "Игра / развитие", "Умения, думи, настроение", ScreenMode.PLAY, listOf("play", "note")),
    NativeHomeModule("health", "", "", "Симптом, лекарство, температура", ScreenMode.HEALTH, listOf("health")),
    NativeHomeModule("growth", "", "", "Тегло, ръст, глава", ScreenMode.GROWTH, listOf("growth")),
    NativeHomeModule("contacts", "", "", "Лекари, градина, близки", ScreenMode.CONTACTS, listOf("note")),
    NativeHomeModule("expenses", "", "", "Дрехи, здраве, градина", ScreenMode.EXPENSES, listOf("note")),
    NativeHomeModule("clothes", "", "", "Размери, сезонни нужди", ScreenMode.CLOTHES, listOf("note")),
    NativeHomeModule("documents", "", "", "Бележки, рецепти, срокове", ScreenMode.DOCUMENTS, listOf("note")),
    NativeHomeModule("timeline", "", "", "Всички записи", ScreenMode.TIMELINE),
    NativeHomeModule("gallery", "", "", "Семейни моменти", ScreenMode.GALLERY),
    NativeHomeModule("insights", "", "", "Ритъм, графики и тенденции", ScreenMode.INSIGHTS),
    NativeHomeModule("kesh", "", "Kesh", "Въпрос за детето", ScreenMode.KESH)
)

/**
 * Most modules here list only the note type. Their summaries then tell records apart by the prefix
 * of the note text, not by event type.
 */
private fun kindergartenNativeModules(): List<NativeHomeModule> = listOf(
    NativeHomeModule("kindergarten", "", "", "Присъствие, болест, такси и бележки", ScreenMode.KINDERGARTEN, listOf("note")),
    NativeHomeModule("contacts", "", "", "Лекари, учители и emergency", ScreenMode.CONTACTS, listOf("note")),
    NativeHomeModule("expenses", "", "", "Такси, дрехи, спорт и нужди", ScreenMode.EXPENSES, listOf("note")),
    NativeHomeModule("places", "", "", "Градина, лекар, спорт и важни адреси", ScreenMode.PLACES, listOf("note")),
    NativeHomeModule("clothes", "", "", "Размери, сезонни нужди и покупки", ScreenMode.CLOTHES, listOf("note")),
    NativeHomeModule("documents", "", "", "Бележки за документи и срокове", ScreenMode.DOCUMENTS, listOf("note")),
    NativeHomeModule("health", "", "", "Симптоми, лекарства, прегледи", ScreenMode.HEALTH, listOf("health")),
    NativeHomeModule("growth", "", "", "Тегло, ръст, глава", ScreenMode.GROWTH, listOf("growth")),
    NativeHomeModule("timeline", "", "", "Всички записи", ScreenMode.TIMELINE),
    NativeHomeModule("gallery", "", "", "Снимки и моменти", ScreenMode.GALLERY),
    NativeHomeModule("insights", "", "", "Присъствие, разходи, здраве", ScreenMode.INSIGHTS),
    NativeHomeModule("kesh", "", "Kesh", "Въпрос за детето", ScreenMode.KESH)
)

/**
 * Several module ids, such as health and contacts, repeat across stages. Enable preferences are
 * keyed by subject and module id, not by stage, so a module switched off for a subject stays off
 * after the child moves to another stage.
 */
private fun schoolNativeModules(): List<NativeHomeModule> = listOf(
    NativeHomeModule("school", "", "", "Днес, програма, домашни, оценки, срещи и курсове", ScreenMode.SCHOOL, listOf("note")),
    NativeHomeModule("contacts", "", "", "Лекари, учители и emergency", ScreenMode.CONTACTS, listOf("note")),
    NativeHomeModule("expenses", "", "", "Училище, спорт, дрехи и джобни", ScreenMode.EXPENSES, listOf("note")),
    NativeHomeModule("places", "", "", "Училище, занималня, спорт и адреси", ScreenMode.PLACES, listOf("note")),
    NativeHomeModule("clothes", "", "", "Размери, нужди и покупки", ScreenMode.CLOTHES, listOf("note")),
    NativeHomeModule("documents", "", "", "Бележки за документи и срокове", ScreenMode.DOCUMENTS, listOf("note")),
    NativeHomeModule("health", "", "", "Симптоми, лекарства, прегледи", ScreenMode.HEALTH, listOf("health")),
    NativeHomeModule("activity", "", "", "Разходки, игра и спорт", ScreenMode.ACTIVITY, listOf("walk", "play")),
    NativeHomeModule("timeline", "", "", "Всички записи", ScreenMode.TIMELINE),
    NativeHomeModule("gallery", "", "", "Снимки и моменти", ScreenMode.GALLERY),
    NativeHomeModule("insights", "", "", "Училище, домашни, оценки и курсове", ScreenMode.INSIGHTS),
    NativeHomeModule("kesh", "", "Kesh", "Въпрос за детето", ScreenMode.KESH)
)

/**
 * Teen uses the same ids and screen modes as school, in the same order; only the description texts
 * differ.
 */
private fun teenNativeModules(): List<NativeHomeModule> = listOf(
    NativeHomeModule("school", "", "", "Днес, програма, домашни, оценки, срещи и курсове", ScreenMode.SCHOOL, listOf("note")),
    NativeHomeModule("contacts", "", "", "Лекари, учители и emergency", ScreenMode.CONTACTS, listOf("note")),
    NativeHomeModule("expenses", "", "", "Джобни, бюджет и нужди", ScreenMode.EXPENSES, listOf("note")),
    NativeHomeModule("places", "", "", "Училище, спорт, приятели и адреси", ScreenMode.PLACES, listOf("note")),
    NativeHomeModule("clothes", "", "", "Размери, нужди и покупки", ScreenMode.CLOTHES, listOf("note")),
    NativeHomeModule("documents", "", "", "Бележки за документи и срокове", ScreenMode.DOCUMENTS, listOf("note")),
    NativeHomeModule("health", "", "", "Симптоми, лекарства, прегледи", ScreenMode.HEALTH, listOf("health")),
    NativeHomeModule("activity", "", "", "Разходки, спорт и свободно време", ScreenMode.ACTIVITY, listOf("walk", "play")),
    NativeHomeModule("timeline", "", "", "Всички записи", ScreenMode.TIMELINE),
    NativeHomeModule("gallery", "", "", "Снимки и моменти", ScreenMode.GALLERY),
    NativeHomeModule("insights", "", "", "Училище, цели, бюджет и курсове", ScreenMode.INSIGHTS),
    NativeHomeModule("kesh", "", "Kesh", "Въпрос за детето", ScreenMode.KESH)
)

// Whole months since a yyyy-MM-dd birth date; null when missing, unparsable or in the future.
private fun nativeAgeMonths(birthDate: String?): Int? {
    // Only the first 10 characters are kept after trimming, so a value like "2020-05-17T08:00" is
    // read as "2020-05-17".
    val clean = birthDate?.trim()?.take(10).orEmpty()
    if (clean.isBlank()) return null
    return try {
        // With leniency off, an out-of-range date such as month 13 or day 40 throws instead of
        // rolling over. The catch below turns that into null.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        val birth = formatter.parse(clean) ?: return null
        val birthCal = Calendar.getInstance().apply { time = birth }
        val now = Calendar.getInstance()
        // A future birth date returns null, which makes nativeChildStageForSubject fall back to
        // BABY.
        if (birthCal.after(now)) return null
        // Whole calendar months, minus one if this month's birthday has not been reached. Born
        // 2020-05-17 and checked on 2023-03-10: 3*12 + (2 - 4) = 34, and day 10 is before 17, so
        // the result is 33 (TODDLER).
        var months = (now.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR)) * 12 +
            (now.get(Calendar.MONTH) - birthCal.get(Calendar.MONTH))
        if (now.get(Calendar.DAY_OF_MONTH) < birthCal.get(Calendar.DAY_OF_MONTH)) months -= 1
        months.coerceAtLeast(0)
    } catch (e: Throwable) {
        // Any failure, including a parse error, yields null rather than propagating.
        null
    }
}

/**
 * The filter keeps catalog order. A null subject has no serverId, so every module in the catalog
 * is returned.
 */
internal fun enabledNativeModulesForSubject(subject: SubjectEntity?, prefs: String): List<NativeHomeModule> {
    val subjectId = subject?.serverId
    return nativeModuleCatalogForSubject(subject).filter { isNativeModuleEnabled(prefs, subjectId, it.id) }
}

/**
 * Without a subject id, every module counts as enabled. Otherwise the key is
 * "<subjectId>:<moduleId>", for example "42:health", and a missing key also means enabled, so only
 * an explicit 0 turns a module off. The prefs string is decoded again on every call.
 */
internal fun isNativeModuleEnabled(prefs: String, subjectId: Long?, moduleId: String): Boolean {
    if (subjectId == null) return true
    val map = nativeModulePrefsMap(prefs)
    return map["$subjectId:$moduleId"] ?: true
}

// Prefs are stored as "key=1;key=0" entries; any value other than "0" counts as enabled.
internal fun nativeModulePrefsMap(prefs: String): Map<String, Boolean> {
    // A blank string means no overrides, so every module falls back to enabled.
    if (prefs.isBlank()) return emptyMap()
    return prefs.split(';').mapNotNull { part ->
        val index = part.indexOf('=')
        // Parts with no '=' or a leading '=' are skipped, and keys and values are trimmed. A key
        // that is blank after trimming is dropped by the filter below. When a key repeats, toMap
        // keeps the last entry. Example: "42:sleep=0;;42:feeding=1" gives {42:sleep=false,
        // 42:feeding=true}.
        if (index <= 0) null else part.substring(0, index).trim() to (part.substring(index + 1).trim() != "0")
    }.filter { it.first.isNotBlank() }.toMap()
}

/**
 * Sorting by key makes equal maps always encode to the same string. Keys must not contain ';' or
 * '=', because the decoder splits on ';' and cuts at the first '='.
 */
internal fun nativeModulePrefsEncode(values: Map<String, Boolean>): String =
    values.entries.sortedBy { it.key }.joinToString(";") { "${it.key}=${if (it.value) "1" else "0"}" }

/**
 * Dispatches on module id to one of the summary builders below. Any id without a branch (feeding,
 * sleep, walk, play, care, pumping, growth, gallery, kesh) uses lastActivityLabel with the
 * module's event types. That is the only branch that receives elapsedTick.
 */
internal fun nativeHomeLinesForModule(module: NativeHomeModule, events: List<EventEntity>, elapsedTick: Int = 0): String {
    return when (module.id) {
        "toddler_day" -> toddlerDaySummary(events)
        "potty" -> toddlerPottySummary(events)
        "baby_day" -> toddlerDaySummary(events)
        "kindergarten" -> stageNoteSummary(events, listOf("Градина:", "Детска градина:"), "записа за градина")
        "school" -> schoolNativeSummary(events)
        "activity" -> activitySummary(events)
        "expenses" -> expenseNoteSummary(events)
        "places" -> stageNoteSummary(events, listOf(""), "")
        "clothes" -> stageNoteSummary(events, listOf(""), "")
        "documents" -> stageNoteSummary(events, listOf("Документ:"), "")
        "contacts" -> stageNoteSummary(events, listOf("Контакт:"), "")
        "insights" -> schoolInsightSummary(events)
        "timeline" -> recentCountLabel(events, emptyList(), "")
        "health" -> recentCountLabel(events, listOf("health"), "здравни записа")
        else -> lastActivityLabel(events, module.eventTypes, elapsedTick)
    }
}

/**
 * todayEvents keeps events whose start string begins with today's date or that eventTouchesDay
 * reports as touching today. BABY and TODDLER pass the full list to buildHomeTodaySummary instead.
 * Each stage returns its lines in a fixed order.
 */
internal fun nativeTodayOverviewLines(stage: NativeChildStage, events: List<EventEntity>): List<String> {
    val today = todayDate()
    val todayEvents = events.filter { it.startsAt.startsWith(today) || eventTouchesDay(it, today) }
    return when (stage) {
        NativeChildStage.BABY -> {
            val summary = buildHomeTodaySummary(events)
            listOf(summary.sleepLine, summary.feedingLine, summary.walkLine, summary.playLine, summary.careLine)
        }
        NativeChildStage.TODDLER -> {
            val summary = buildHomeTodaySummary(events)
            listOf(summary.sleepLine, summary.feedingLine, summary.playLine, "${toddlerPottyCount(todayEvents)}", "${toddlerDevelopmentCount(todayEvents)}")
        }
        NativeChildStage.KINDERGARTEN -> listOf(
            "${todayEvents.size} записа",
            activitySummary(events),
            recentCountLabel(events, listOf("health"), "здравни записа")
        )
        NativeChildStage.SCHOOL, NativeChildStage.TEEN -> listOf(
            schoolTodaySummary(events),
            homeworkTodaySummary(events),
            activitySummary(events)
        )
    }
}

/**
 * An empty type list counts every event. For example, 10 events of which 3 are health, with types
 * ["health"], gives "3 здравни записа".
 */
private fun recentCountLabel(events: List<EventEntity>, types: List<String>, suffix: String): String {
    val count = if (types.isEmpty()) events.size else events.count { it.eventType in types }
    return "$count $suffix"
}

/**
 * Sums only the part of each walk and play event that overlapMinutesForDay assigns to today, so an
 * event crossing midnight counts just its share of today.
 */
private fun activitySummary(events: List<EventEntity>): String {
    val today = todayDate()
    val walkMinutes = events.filter { it.eventType == "walk" }.sumOf { overlapMinutesForDay(it, today) }
    val playMinutes = events.filter { it.eventType == "play" }.sumOf { overlapMinutesForDay(it, today) }
    return "Активност · разходка ${formatNativeMinutes(walkMinutes)}${formatNativeMinutes(playMinutes)}"
}

/**
 * Uses the same rule as nativeTodayOverviewLines for which events belong to today. Potty and
 * development counts come from those events, while the feeding and sleep lines come from
 * buildHomeTodaySummary.
 */
private fun toddlerDaySummary(events: List<EventEntity>): String {
    val summary = buildHomeTodaySummary(events)
    val today = todayDate()
    val todayEvents = events.filter { it.startsAt.startsWith(today) || eventTouchesDay(it, today) }
    val potty = toddlerPottyCount(todayEvents)
    val dev = toddlerDevelopmentCount(todayEvents)
    return listOf(summary.feedingLine, summary.sleepLine, "$potty", "развитие $dev").joinToString("")
}

/**
 * Counts only care events whose subtype is one of the four potty subtypes; other care events, such
 * as baths, are ignored.
 */
internal fun toddlerPottyCount(events: List<EventEntity>): Int =
    events.count { event -> event.eventType == "care" && event.eventSubtype in setOf("potty_success", "potty_try", "potty_accident", "potty_help") }

/**
 * An event counts if its subtype is one of the four toddler subtypes, or if its note text, after
 * leading whitespace is removed, starts with one of the listed prefixes such as "Умение:".
 */
internal fun toddlerDevelopmentCount(events: List<EventEntity>): Int =
    events.count { event ->
        val text = event.noteText.orEmpty().trimStart()
        event.eventSubtype in setOf("toddler_word", "toddler_skill", "toddler_mood", "toddler_development") ||
            text.startsWith("") || text.startsWith("Умение:") || text.startsWith("Настроение:") || text.startsWith("Развитие:")
    }

/**
 * Counts over whatever list it is given. From nativeHomeLinesForModule that is all events, not
 * only today's.
 */
private fun toddlerPottySummary(events: List<EventEntity>): String = "${toddlerPottyCount(events)} записа за гърне"

/**
 * Joins the feeding, sleep and care lines from buildHomeTodaySummary.
 */
private fun babyDaySummary(events: List<EventEntity>): String {
    val summary = buildHomeTodaySummary(events)
    return listOf(summary.feedingLine, summary.sleepLine, summary.careLine).joinToString("")
}

/**
 * Splits minutes into whole hours and the remainder; 135 gives hours 2 and min 15, while 45 gives
 * hours 0, so only the minutes are used.
 */
private fun formatNativeMinutes(mins: Int): String {
    val hours = mins / 60
    val min = mins % 60
    return if (hours > 0) "${hours}${min}" else "${min}"
}

/**
 * Counts note events whose text begins with any of the given prefixes; a null note text is treated
 * as empty.
 */
private fun stageNoteSummary(events: List<EventEntity>, prefixes: List<String>, suffix: String): String {
    val count = events.count { event ->
        event.eventType == "note" && prefixes.any { prefix -> (event.noteText ?: "").startsWith(prefix) }
    }
    return "$count $suffix"
}

/**
 * Counts schedule notes tagged with today's day key and homework notes still open, where "open"
 * depends on cleanStatus applied to a line from recordLine. The homework part is always added; the
 * other parts appear only when their count is above zero.
 */
private fun schoolNativeSummary(events: List<EventEntity>): String {
    val scheduleToday = events.count { it.eventType == "note" && (it.noteText ?: "").startsWith("Училищна програма:") && (it.noteText ?: "").contains("ДенКлюч: ${nativeSchoolDayKey()}") }
    val homeworkOpen = events.count { it.eventType == "note" && (it.noteText ?: "").startsWith("Домашно:") && cleanStatus(recordLine(it.noteText ?: "", "")) != "" }
    return buildList {
        if (scheduleToday > 0) add("$scheduleToday")
        add("домашни $homeworkOpen")
        val exams = events.count { it.eventType == "note" && (it.noteText ?: "").startsWith("") }
        val activities = events.count { it.eventType == "note" && (it.noteText ?: "").startsWith("Курс/спорт:") }
        if (exams > 0) add("$exams")
        if (activities > 0) add("курсове $activities")
    }.joinToString("")
}

/**
 * Uses the same schedule-for-today count as schoolNativeSummary. A count of zero switches to the
 * prompt text.
 */
private fun schoolTodaySummary(events: List<EventEntity>): String {
    val lessons = events.count { it.eventType == "note" && (it.noteText ?: "").startsWith("Училищна програма:") && (it.noteText ?: "").contains("ДенКлюч: ${nativeSchoolDayKey()}") }
    return if (lessons > 0) "Училище · днес $lessons" else "Училище · добави седмична програма"
}

/**
 * Uses the same open-homework rule as schoolNativeSummary.
 */
private fun homeworkTodaySummary(events: List<EventEntity>): String {
    val homework = events.count { it.eventType == "note" && (it.noteText ?: "").startsWith("Домашно:") && cleanStatus(recordLine(it.noteText ?: "", "")) != "" }
    return "Домашни · $homework отворени"
}

/**
 * All-time counts per note prefix, with no date or day-key filter, so they include past terms'
 * records.
 */
private fun schoolInsightSummary(events: List<EventEntity>): String {
    val schedule = events.count { it.eventType == "note" && (it.noteText ?: "").startsWith("Училищна програма:") }
    val homework = events.count { it.eventType == "note" && (it.noteText ?: "").startsWith("Домашно:") }
    val grades = events.count { it.eventType == "note" && (it.noteText ?: "").startsWith("Оценка:") }
    val exams = events.count { it.eventType == "note" && (it.noteText ?: "").startsWith("") }
    val activities = events.count { it.eventType == "note" && (it.noteText ?: "").startsWith("Курс/спорт:") }
    return "програма $schedule · домашни $homework · оценки $grades · срещи $exams · курсове $activities"
}

/**
 * Chooses a key from the current weekday of a default Calendar. Sunday falls to the else branch.
 */
private fun nativeSchoolDayKey(): String = when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
    Calendar.MONDAY -> ""
    Calendar.TUESDAY -> ""
    Calendar.WEDNESDAY -> ""
    Calendar.THURSDAY -> ""
    Calendar.FRIDAY -> ""
    Calendar.SATURDAY -> ""
    else -> ""
}

/**
 * For each expense note, takes the first line that matches the amount prefix, strips that prefix,
 * replaces a decimal comma with a dot and parses the first space-separated token. For example,
 * "12,50 лв" adds 12.5, and anything unparsable adds 0.0.
 */
private fun expenseNoteSummary(events: List<EventEntity>): String {
    val expenses = events.filter { it.eventType == "note" && (it.noteText ?: "").startsWith("Разход:") }
    val sum = expenses.sumOf { note -> note.noteText.orEmpty().lineSequence().firstOrNull { it.startsWith("") }?.removePrefix("")?.trim()?.replace(',', '.')?.split(' ')?.firstOrNull()?.toDoubleOrNull() ?: 0.0 }
    // Rounds to two decimals: 7.456 → 745.6 → 746 → 7.46. When the sum is 0, the tail stays empty.
    val tail = if (sum > 0.0) "${(kotlin.math.round(sum * 100.0) / 100.0)}" else ""
    return "${expenses.size} разхода$tail"
}
