// Stand-in for the app's PHP server: its database, kept in memory and seeded from stubs/seed.json.
package amilia.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.UUID

/** The sync op "action" names the app sends in OpPayload.action. */
object Ops {
    const val EVENT_CREATE = "event_create"
    const val EVENT_UPDATE = "event_update"
    const val EVENT_DELETE = "event_delete"
    const val INTERVAL_START = "interval_start"
    const val INTERVAL_CLOSE = "interval_close"
    const val GROWTH_CREATE = "growth_create"
}

val MODULES = setOf("contacts", "expenses", "documents", "clothes")
val TS: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
fun now(): String = LocalDateTime.now().format(TS)
fun parseTs(s: String?): LocalDateTime? {
    val t = s?.trim()?.replace('T', ' ') ?: return null
    return runCatching { LocalDateTime.parse(if (t.length == 16) "$t:00" else t.take(19), TS) }.getOrNull()
}

fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
fun JsonObject.num(k: String): Double? = get(k)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }
fun JsonObject.obj(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy()
fun JsonObject.arr(k: String): JsonArray = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

class OpFail(msg: String) : Exception(msg)

class User(val id: Long, val email: String, val password: String, val firstName: String?, val lastName: String?,
           val familyId: Long, val familyName: String?, val subjects: MutableList<Subject> = mutableListOf())
class Subject(val id: Long, val displayName: String, val birthDate: String?, val gender: String?, val updatedAt: String)
class Session(val token: String, val user: User, var deviceId: String, var deviceLabel: String?, var selected: Subject)
class Photo(val relPath: String, val mimeType: String, val bytes: ByteArray, val tags: MutableSet<Long> = mutableSetOf())

class Event(val id: Long, val localId: String?, val subjectId: Long, var eventType: String, var eventSubtype: String?,
                 var startsAt: String, var endsAt: String?, var amountValue: Double?, var amountUnit: String?,
                 var noteText: String?, var meta: JsonObject, var updatedAt: String) { @Transient var seq = 0L }
class Growth(val id: Long, val subjectId: Long, val measuredAt: String, val weightKg: Double?, val heightCm: Double?,
                  val headCircumferenceCm: Double?, val noteText: String?, val updatedAt: String) { @Transient var seq = 0L }
class OpenInterval(val id: Long, val subjectId: Long, val eventType: String, val startedAt: String,
                        val meta: JsonObject, val updatedAt: String)
class Record(val id: Long, val subjectId: Long, val module: String, var noteText: String?, var startsAt: String,
                  val meta: Map<String, String>, var updatedAt: String)

/**
 * Everything here, sessions and the sync cursor included, starts over from seed.json each time the
 * process starts, whereas a database keeps its rows across server restarts.
 */
class Store(dir: File) {
    val users = mutableListOf<User>()
    val sessions = HashMap<String, Session>()
    val events = LinkedHashMap<Long, Event>()
    val growth = mutableListOf<Growth>()
    val intervals = mutableListOf<OpenInterval>()
    val records = mutableListOf<Record>()
    val photos = LinkedHashMap<String, Photo>()
    private val opResults = HashMap<String, JsonElement>()
    private var lastId = 1000L
    private var seq = 0L

    fun newId() = ++lastId
    fun cursor() = seq.toString()

    init {
        val seed = JsonParser.parseString(File(dir, "seed.json").readText()).asJsonObject
        for (u in seed.arr("users").map { it.asJsonObject }) {
            val fam = u.obj("family") ?: JsonObject()
            val user = User(u.num("id")!!.toLong(), u.str("email")!!, u.str("password")!!, u.str("first_name"),
                u.str("last_name"), fam.num("id")?.toLong() ?: 1, fam.str("name"))
            users += user
            for (s in u.arr("subjects").map { it.asJsonObject }) {
                val subject = Subject(s.num("id")!!.toLong(), s.str("display_name")!!, s.str("birth_date"), s.str("gender"), now())
                user.subjects += subject
                s.arr("events").forEach { createEvent(subject.id, it.asJsonObject, null) }
                s.arr("growth").forEach { createGrowth(subject.id, it.asJsonObject) }
                s.arr("open_intervals").forEach { startInterval(subject.id, it.asJsonObject) }
            }
        }
        for (p in seed.arr("candidate_photos").map { it.asJsonObject })
            photos[p.str("rel_path")!!] = Photo(p.str("rel_path")!!, p.str("mime_type")!!, File(dir, p.str("file")!!).readBytes())
    }

    fun login(email: String, password: String): User? =
        users.firstOrNull { it.email.equals(email.trim(), true) && it.password == password && password.isNotEmpty() }

    fun newToken(): String = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "")

    fun push(sid: Long, ops: JsonArray): List<Map<String, Any?>> = ops.map { el ->
        val op = if (el.isJsonObject) el.asJsonObject else JsonObject()
        val uuid = op.str("op_uuid").orEmpty()
        opResults[uuid]?.let { return@map mapOf("ok" to true, "op_uuid" to uuid, "deduped" to true, "result" to it) }
        try {
            if (uuid.isBlank()) throw OpFail("Липсва op_uuid")
            val result = gson.toJsonTree(applyOp(sid, op, uuid)).also { opResults[uuid] = it }
            mapOf("ok" to true, "op_uuid" to uuid, "deduped" to false, "result" to result)
        } catch (e: OpFail) {
            mapOf("ok" to false, "op_uuid" to uuid, "error" to e.message)
        }
    }

    private fun applyOp(sid: Long, op: JsonObject, uuid: String): Map<String, Any?> = when (op.str("action")) {
        Ops.EVENT_CREATE -> {
            if (op.str("event_type").isNullOrBlank()) throw OpFail("Липсва event_type")
            eventResult(createEvent(sid, op, uuid))
        }
        Ops.EVENT_UPDATE -> eventResult(findEvent(sid, op).apply {
            eventType = op.str("event_type") ?: eventType; eventSubtype = op.str("event_subtype") ?: eventSubtype
            startsAt = op.str("starts_at") ?: startsAt; endsAt = op.str("ends_at") ?: endsAt
            amountValue = op.num("amount_value") ?: amountValue; amountUnit = op.str("amount_unit") ?: amountUnit
            noteText = op.str("note_text") ?: noteText; meta = op.obj("meta") ?: meta
            updatedAt = now(); seq = ++this@Store.seq
        })
        Ops.EVENT_DELETE -> findEvent(sid, op).let { events.remove(it.id); mapOf("kind" to "deleted", "event_id" to it.id) }
        Ops.INTERVAL_START -> mapOf("kind" to "open_interval", "open_interval" to startInterval(sid, op))
        Ops.INTERVAL_CLOSE -> {
            val type = op.str("event_type") ?: throw OpFail("Липсва event_type")
            val iv = intervals.firstOrNull { it.subjectId == sid && it.eventType == type }
                ?: throw OpFail("Няма отворен интервал за $type")
            intervals.remove(iv)
            val data = op.deepCopy().apply {
                addProperty("starts_at", iv.startedAt)
                addProperty("ends_at", op.str("ended_at") ?: op.str("ends_at") ?: now())
                if (op.str("note_text") == null) addProperty("note_text", iv.meta.str("note_text"))
                add("meta", (op.obj("meta") ?: iv.meta.deepCopy()).apply { remove("note_text") })
            }
            eventResult(createEvent(sid, data, uuid))
        }
        Ops.GROWTH_CREATE -> mapOf("kind" to "growth", "growth" to createGrowth(sid, op))
        else -> throw OpFail("Непознато действие: ${op.str("action")}")
    }

    private fun eventResult(e: Event) = mapOf("kind" to "event", "event" to e, "event_id" to e.id)

    private fun findEvent(sid: Long, op: JsonObject): Event {
        val id = op.num("event_id")?.toLong() ?: throw OpFail("Липсва event_id")
        return events[id]?.takeIf { it.subjectId == sid } ?: throw OpFail("Събитие $id не е намерено")
    }

    private fun createEvent(sid: Long, o: JsonObject, localId: String?) = Event(newId(), localId, sid, o.str("event_type") ?: "note",
        o.str("event_subtype"), o.str("starts_at") ?: now(), o.str("ends_at"), o.num("amount_value"), o.str("amount_unit"),
        o.str("note_text"), o.obj("meta") ?: JsonObject(), now()).also { it.seq = ++seq; events[it.id] = it }

    private fun createGrowth(sid: Long, o: JsonObject): Growth {
        val g = Growth(newId(), sid, o.str("measured_at") ?: now(), o.num("weight_kg"), o.num("height_cm"),
            o.num("head_circumference_cm"), o.str("note_text"), now())
        if (g.weightKg == null && g.heightCm == null && g.headCircumferenceCm == null) throw OpFail("Няма измерване")
        return g.also { it.seq = ++seq; growth += it }
    }

    private fun startInterval(sid: Long, o: JsonObject): OpenInterval {
        val type = o.str("event_type") ?: throw OpFail("Липсва event_type")
        if (intervals.any { it.subjectId == sid && it.eventType == type }) throw OpFail("Вече има отворен интервал за $type")
        val meta = o.obj("meta") ?: JsonObject()
        o.str("note_text")?.let { meta.addProperty("note_text", it) }
        return OpenInterval(newId(), sid, type, o.str("starts_at") ?: o.str("started_at") ?: now(), meta, now()).also { intervals += it }
    }

    fun changes(sid: Long, since: Long) = mapOf(
        "events" to events.values.filter { it.subjectId == sid && it.seq > since }.sortedBy { it.seq },
        "growth" to growth.filter { it.subjectId == sid && it.seq > since },
        "open_intervals" to intervals.filter { it.subjectId == sid },
    )

    fun subjectDto(s: Subject): Map<String, Any?> = mapOf(
        "id" to s.id, "display_name" to s.displayName, "birth_date" to s.birthDate, "gender" to s.gender,
        "avatar_path" to null, "age_label" to ageLabel(s.birthDate), "updated_at" to s.updatedAt)

    private fun ageLabel(birth: String?): String? {
        val p = Period.between(runCatching { LocalDate.parse(birth) }.getOrNull() ?: return null, LocalDate.now())
        return if (p.toTotalMonths() < 24) "${p.toTotalMonths().coerceAtLeast(0)} мес." else "${p.years} г."
    }

    fun bootstrap(s: Session): Map<String, Any?> {
        val sid = s.selected.id
        return mapOf(
            "ok" to true, "token" to s.token,
            "user" to mapOf("id" to s.user.id, "email" to s.user.email, "first_name" to s.user.firstName, "last_name" to s.user.lastName),
            "family" to mapOf("id" to s.user.familyId, "name" to s.user.familyName),
            "subjects" to s.user.subjects.map(::subjectDto),
            "selected_subject" to subjectDto(s.selected),
            "snapshot" to mapOf(
                "subject" to subjectDto(s.selected),
                "recent_events" to events.values.filter { it.subjectId == sid }.sortedByDescending { it.startsAt }.take(300),
                "growth" to growth.filter { it.subjectId == sid }.sortedBy { it.measuredAt },
                "open_intervals" to intervals.filter { it.subjectId == sid },
                "cursor" to cursor()),
            "device" to mapOf("device_id" to s.deviceId, "device_label" to s.deviceLabel),
        )
    }
}
