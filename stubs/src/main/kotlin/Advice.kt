// Stand-in for the AI advice service behind gpt-api/child_tracker_advice.php. It is NOT an AI: it composes a plain
// answer from the request (concern, period, question) and the child's stored events in that period.
package amilia.stub

import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

private val LABELS = mapOf("feeding" to "хранене", "sleep" to "сън", "care" to "грижа", "walk" to "разходка", "play" to "игра")
private fun label(type: String) = LABELS[type] ?: type
private fun span(days: Int) = if (days == 1) "последното денонощие" else "последните $days дни"

fun advice(store: Store, subject: Subject, req: JsonObject): Map<String, Any?> {
    val concern = req.str("concern")?.trim().orEmpty()
    if (concern.isEmpty()) throw HttpFail(200, "Липсва тема (concern)")
    val days = (req.num("period_days")?.toInt() ?: 7).coerceIn(1, 30)
    val question = req.str("question")?.lines()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }?.take(200)
    val now = LocalDateTime.now()
    val mine = store.events.values.filter { it.subjectId == subject.id }
    val inPeriod = mine.filter { e -> parseTs(e.startsAt)?.let { it >= now.minusDays(days.toLong()) && it <= now } == true }
    val counts = inPeriod.groupingBy { it.eventType }.eachCount().toSortedMap()
    val today = mine.filter { it.startsAt.startsWith(LocalDate.now().toString()) }.groupingBy { it.eventType }.eachCount().toSortedMap()
    val open = store.intervals.filter { it.subjectId == subject.id }
    val lastFeeding = inPeriod.filter { it.eventType == "feeding" }.maxOfOrNull { it.startsAt }
    val lastSleep = (inPeriod.filter { it.eventType == "sleep" }.map { it.startsAt } + open.filter { it.eventType == "sleep" }.map { it.startedAt }).maxOrNull()
    val gapLimit = if (subject.birthDate.orEmpty() > LocalDate.now().minusYears(1).toString()) 4L else 6L
    val sinceFeeding = parseTs(lastFeeding)?.let { Duration.between(it, now) }

    val flags = mutableListOf<String>()
    val tips = mutableListOf<String>()
    if (inPeriod.isEmpty()) flags += "no_events_in_period"
    if (lastFeeding == null) { flags += "no_feeding_in_period"; tips += "Няма записано хранене за периода." }
    if (sinceFeeding != null && sinceFeeding.toHours() >= gapLimit) {
        flags += "feeding_gap_over_${gapLimit}h"; tips += "От последното хранене са минали над $gapLimit ч."
    }
    if (lastSleep == null) { flags += "no_sleep_in_period"; tips += "Няма записан сън — режимът не може да се прецени." }
    open.forEach { flags += "open_interval_${it.eventType}" }
    if (today.isEmpty()) flags += "nothing_logged_today"

    val answer = listOfNotNull(
        "${subject.displayName}${store.subjectDto(subject)["age_label"]?.let { " ($it)" } ?: ""} — тема „$concern“, ${span(days)}.",
        if (counts.isEmpty()) "За този период няма записи."
        else "Записи: ${inPeriod.size} (" + counts.entries.joinToString { "${label(it.key)} ×${it.value}" } + ").",
        lastFeeding?.let { "Последно хранене: $it (преди ${sinceFeeding!!.toHours()} ч. ${sinceFeeding.toMinutesPart()} мин.)." },
        lastSleep?.let { "Последният сън започна в $it." },
        open.takeIf { it.isNotEmpty() }?.joinToString(prefix = "Тече: ", postfix = ".") { "${label(it.eventType)} от ${it.startedAt}" },
        if (today.isEmpty()) "Днес още няма записи." else "Днес: " + today.entries.joinToString { "${label(it.key)} ${it.value}" } + ".",
    ) + tips + listOfNotNull(question?.let { "Въпрос: „$it“ — това е само обобщение на записаните данни; при съмнение питайте педиатър." })

    val quick = listOfNotNull(
        counts.maxByOrNull { it.value }?.let { "Как се промени „${label(it.key)}“ спрямо предходния период?" },
        if (lastFeeding == null) "Как да записвам храненията?" else null,
        open.firstOrNull()?.let { "Колко продължава „${label(it.eventType)}“ досега?" },
        "Какво да следя при „$concern“ следващите дни?",
        if (days < 30) "Обобщи ${span(minOf(days * 2, 30))}" else null,
    ).take(4)

    return mapOf(
        "ok" to true, "answer" to answer.joinToString("\n"), "concern" to concern,
        "used_victoria_diary" to (req.str("include_victoria_diary") != "false" && inPeriod.isNotEmpty()),
        "flags" to flags, "quick_replies" to quick,
        "summary" to mapOf("last_feeding_at" to lastFeeding, "last_sleep_start" to lastSleep,
            "active_intervals" to open.map { it.eventType }, "today" to today),
    )
}
