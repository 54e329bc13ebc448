/*
 * Drives each record screen through the Compose test rule the way a user would, then checks two
 * outputs: the JSON payload of the op queued for sync and the local Room row it produced. Every
 * test starts with open, which logs in only when needed and taps a Home tile by its subtitle. The
 * op helper polls the queued ops for the newest match and waits for Home to return. Then event or
 * openRow reads the matching local row, either by the op's uuid or by subject 11 and type. Each
 * test acts only on subject 11, the seeded child.
 */
package org.jalnorix.amilia

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** The record screens, reached from Home's tiles by their subtitles. */
class RecordJobsTest : JobTestSupport() {
    private fun open(subtitle: String) {
        // Home's sync text doubles as the logged-in marker. When no node shows it, the test logs
        // in and waits for the seeded child's name before tapping, so open works both at test
        // start and after a screen that stays off Home.
        if (compose.onAllNodesWithText("Синхронизирай сега").fetchSemanticsNodes().isEmpty()) { loginAs(); waitUntilText("Мила") }
        tap(subtitle)
    }
    /**
     * performTextReplacement clears the field first, so a prefilled field such as the note on a
     * stop form ends up holding exactly the given text.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    /**
     * Opens a dropdown by pressing the value it shows, and waits for the option to render before
     * tapping it.
     */
    private fun pick(current: String, option: String) { press(current); waitUntilText(option); tap(option) }

    /** Waits for the queued op of [action] (and [eventType]), then gives its payload; the screen is back on Home. */
    private fun op(action: String, eventType: String? = null, home: Boolean = true): JSONObject {
        // lastOrNull takes the final match in queuedOps order, which is how a repeated action such
        // as a second sleep interval_close is told apart; a null eventType matches any event type.
        fun find() = queuedOps().map { JSONObject(it.payloadJson) }
            .lastOrNull { it.getString("action") == action && (eventType == null || it.optString("event_type") == eventType) }
        waitUntil(what = "$action $eventType") { find() != null }
        // Pass home = false for screens that stay open after saving, like the toddler day note
        // preset.
        if (home) waitUntilText("Синхронизирай сега")
        return find()!!
    }
    /**
     * single fails the test if no local event, or more than one, carries the op's uuid, so it also
     * checks that one op made exactly one row.
     */
    private fun event(op: JSONObject) = events().single { it.localId == op.getString("op_uuid") }
    /**
     * findByType returns null once the interval of that type is closed, which the tests use as
     * proof of the stop.
     */
    private fun openRow(type: String) = runBlocking { db.openIntervalDao().findByType(11, type) }

    /** One interval screen: start with a note → open row + interval_start; stop → interval_close and a closed local row. */
    private fun intervalJob(subtitle: String, type: String, noteLabel: String, start: String, stop: String) {
        open(subtitle)
        type(noteLabel, "Бележка $type")
        press(start)
        val started = op("interval_start", type)
        assertEquals("Бележка $type", started.getString("note_text"))
        assertEquals("Бележка $type", openRow(type)!!.noteText)
        // Starting returns the screen to Home, so the tile is opened again to reach the stop
        // button.
        open(subtitle)
        press(stop)
        val closed = op("interval_close", type)
        assertEquals(null, openRow(type))
        // The stop's ended_at must reach the local row unchanged as its end time.
        assertEquals(closed.getString("ended_at"), event(closed).endsAt)
    }

    @Test fun feeding() {
        open("Мляко, пюре, каша, твърда")
        pick("Мляко", "Пюре")
        // The amount is typed with a decimal comma and arrives as 12.5, so the screen accepts a
        // comma as separator.
        type("Количество", "12,5")
        type("Бележка", "Тиква")
        press("Запази")
        val op = op("event_create", "feeding")
        assertEquals(listOf("puree", 12.5, "g", "Тиква"), listOf(op.getString("event_subtype"), op.getDouble("amount_value"), op.getString("amount_unit"), op.getString("note_text")))
        val row = event(op)
        assertEquals(listOf("puree", 12.5, "g", "pending"), listOf(row.eventSubtype, row.amountValue, row.amountUnit, row.syncState))
    }

    @Test fun sleepStopThenStart() {
        // Мила's seeded sleep runs: stop it, then start a new one.
        open("Старт / стоп на интервал")
        press("Спри съня")
        val closed = op("interval_close", "sleep")
        // The seeded sleep started at 00:01:00 on the server's today with its own note; closing it
        // keeps both.
        assertEquals(listOf("${server.today} 00:01:00", "Заспа в количката"), event(closed).let { listOf(it.startsAt, it.noteText) })
        assertEquals(null, openRow("sleep"))
        open("Старт / стоп на интервал")
        type("Бележка", "Дрямка")
        press("Започни сън")
        assertEquals("Дрямка", op("interval_start", "sleep").getString("note_text"))
        assertEquals("Дрямка", openRow("sleep")!!.noteText)
        // A note edited in the stop form goes with the stop.
        open("Старт / стоп на интервал")
        type("Бележка", "Спа добре")
        press("Спри съня")
        // Waits for a count of two first, because op alone would return at once on the earlier
        // interval_close still in the queue.
        waitUntil(what = "second interval_close") { queuedOps().count { it.actionName == "interval_close" } == 2 }
        val edited = op("interval_close", "sleep")
        assertEquals(listOf("Спа добре", "Спа добре"), listOf(edited.getString("note_text"), event(edited).noteText))
    }

    @Test fun walk() = intervalJob("Излизане навън и време", "walk", "Бележка (по желание)", "Start разходка", "Стоп разходка")

    @Test fun play() = intervalJob("Активна игра и занимания", "play", "Бележка (по желание)", "Старт игра", "Стоп игра")

    @Test fun diaperCare() {
        open("Памперс, къпане, крем")
        pick("Мокър пампърс", "Къпане")
        type("Бележка", "Вечерно")
        press("Запази")
        val op = op("event_create", "care")
        assertEquals(listOf("bath", "Вечерно"), listOf(op.getString("event_subtype"), op.getString("note_text")))
        assertEquals("bath", event(op).eventSubtype)
    }

    @Test fun health() {
        open("Симптом, лекарство, температура")
        pick("Температура", "Лекарство")
        type("Симптоми", "Кашлица")
        type("Лекар", "д-р Иванова")
        type("Бележка", "Сироп")
        press("Запази")
        val op = op("event_create", "health")
        // The symptom and doctor fields are folded into note_text as labelled lines ahead of the
        // free note, joined by newlines.
        assertEquals(listOf("medicine", "Симптоми: Кашлица\nЛекар: д-р Иванова\nСироп"), listOf(op.getString("event_subtype"), op.getString("note_text")))
        assertEquals("medicine", event(op).eventSubtype)
    }

    @Test fun pumpingAmountAndInterval() {
        open("Интервал и запис")
        type("Количество", "90")
        type("Забележка", "Лява")
        press("Запиши изцеждане")
        val saved = op("event_create", "pumping")
        assertEquals(listOf(90.0, "ml", "Лява"), listOf(saved.getDouble("amount_value"), saved.getString("amount_unit"), saved.getString("note_text")))
        assertEquals(90.0, event(saved).amountValue)
        open("Интервал и запис")
        press("Отвори нов запис")
        // Starting needs no input here; the op is awaited so the screen is back on Home before the
        // row is checked.
        op("interval_start", "pumping")
        assertNotNull(openRow("pumping"))
        open("Интервал и запис")
        press("Завърши записа")
        op("interval_close", "pumping")
        assertEquals(null, openRow("pumping"))
    }

    @Test fun growth() {
        open("Тегло, ръст, глава")
        // Weight uses a comma and height a dot; both parse, giving 6.4 and 63.5.
        type("Тегло (kg)", "6,4")
        type("Ръст (cm)", "63.5")
        type("Обиколка на главата (cm)", "41")
        press("Запази измерване")
        val op = op("growth_create")
        assertEquals(listOf(6.4, 63.5, 41.0), listOf(op.getDouble("weight_kg"), op.getDouble("height_cm"), op.getDouble("head_circumference_cm")))
        // single requires this save to be the only growth row for subject 11.
        val row = runBlocking { db.growthDao().observeRecentForSubject(11).first() }.single()
        assertEquals(listOf(op.getString("op_uuid"), 6.4, 63.5, 41.0), listOf(row.localId, row.weightKg, row.heightCm, row.headCircumferenceCm))
    }

    @Test fun toddlerDayPresets() {
        // Replaces subject 11 with a copy born two years ago and keeps the second subject, so Home
        // shows the toddler day tile opened next.
        server.subjects = listOf(server.subject(11, "Мила", LocalDate.now().minusYears(2)), server.subjects[1])
        open("Храна, сън, гърне, настроение и умения")
        press("🗣️ Нова дума")
        // A note preset stays on the day screen; a feeding preset returns Home.
        val note = op("event_create", "note", home = false)
        assertEquals(listOf("Развитие: нова дума", "toddler_day"), listOf(note.getString("note_text"), note.getJSONObject("meta").getString("source_screen")))
        press("Шише мляко")
        val feeding = op("event_create", "feeding")
        // The bottle preset fills in milk, 150 and ml with no typing.
        assertEquals(listOf("milk", 150.0, "ml"), listOf(feeding.getString("event_subtype"), feeding.getDouble("amount_value"), feeding.getString("amount_unit")))
    }

    /** The view model does not reject an amount that does not parse: the record is saved without one, with no error. */
    @Test fun nonNumericPumpAmountIsSavedWithoutAmount() {
        open("Интервал и запис")
        type("Количество", "много")
        press("Запиши изцеждане")
        val op = op("event_create", "pumping")
        // An unparsed amount leaves the key out of the payload entirely rather than writing null.
        assertFalse(op.has("amount_value"))
        assertEquals(null, event(op).amountValue)
        assertTrue(compose.onAllNodesWithText("Неуспешно записване").fetchSemanticsNodes().isEmpty())
    }
}
