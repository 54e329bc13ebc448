/*
 * Exercises the child-stage modules (kindergarten, school, contacts, expenses, documents, clothes,
 * places, activity) for subject 12, whose age is set at login so that the matching Home tiles
 * appear. Kindergarten, school, places and activity keep their data as locally queued note or
 * interval ops, read back through payloads(). Contacts, expenses, documents and clothes go through
 * the module API instead, which lifeServer answers from an in-memory records list so that creates,
 * updates and deletes show up in later list calls. The helpers find fields by their label and icon
 * or blank buttons by their screen order, so a change to a screen's layout can shift the indices
 * these tests use.
 */
package org.jalnorix.amilia

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList

/** The stage modules of Борис (12), six years old or, for school and activity, nine. */
class ModuleJobsTest : JobTestSupport() {
    /**
     * Uses the server's "date time" text form for a timestamp one day back, so that clothes can
     * show its seeded record as dated yesterday.
     */
    private val yesterday = "${LocalDate.now().minusDays(1)} 09:00:00"
    /**
     * The server's answer lambdas write to this list and the test reads it, so a copy-on-write
     * list keeps each iteration on a stable snapshot.
     */
    private val records = CopyOnWriteArrayList<MutableMap<String, Any?>>()

    /** Борис (at [years]) is selected at login; Home is shown. */
    private fun home(years: Long = 6) {
        // Keeps the first subject and replaces the second with subject 12, born years ago; that
        // age decides which stage tiles Home shows, which is why school and activity pass 9.
        server.subjects = listOf(server.subjects[0], server.subject(12, "Борис", LocalDate.now().minusYears(years)))
        server.selected = 12
        loginAs()
        waitUntilText("Синхронизирай сега")
    }

    /** Answers the module API from [records] as the server keeps them, seeded with one [module] record. */
    private fun lifeServer(module: String, note: String) {
        // Builds a record in the form the module API returns, with the module name repeated in
        // meta.source_screen and the server's current time as updated_at.
        fun record(id: Long, note: String, at: String) = mutableMapOf<String, Any?>("id" to id, "subject_id" to 12, "module" to module,
            "note_text" to note, "starts_at" to at, "meta" to mapOf("source_screen" to module), "updated_at" to server.now)
        records += record(500, note, yesterday)
        // Looks a record up by the id in the request body; first() throws if the id is not in the
        // list, and that shows up as a failed request.
        fun find(h: FakeServer.Hit) = records.first { (it["id"] as Number).toLong() == h.json().getLong("id") }
        fun out(r: Any?) = mapOf("ok" to true, "subject_id" to 12, "module" to module, "record" to r)
        server.answers["life:list"] = { mapOf("ok" to true, "subject_id" to 12, "module" to module, "records" to records) }
        // New ids are 600 plus the list size, so the first create after the single seed gets 601,
        // the id the update and delete assertions expect.
        server.answers["life:create"] = { h -> out(record(600L + records.size, h.json().getString("note_text"), h.json().getString("starts_at")).also { records += it }) }
        // Only note_text is replaced; every other field of the stored record stays as seeded.
        server.answers["life:update"] = { h -> out(find(h).apply { put("note_text", h.json().getString("note_text")) }) }
        // The answer is the removed record itself, so the app gets back what it deleted.
        server.answers["life:delete"] = { h -> out(find(h).also { records.remove(it) }) }
    }

    /**
     * Takes the first editable field whose text matches the label and scrolls to it before
     * replacing its whole content, so fields further down a scrolling screen can be reached too.
     */
    private fun type(label: String, value: String) = compose.onAllNodes(hasSetTextAction() and hasText(label))[0].performScrollTo().performTextReplacement(value)
    /** The icon buttons (edit, delete) of the records, in screen order; their content descriptions are empty. */
    private fun icon(index: Int) = compose.onAllNodes(hasContentDescription("") and hasClickAction())[index].performScrollTo().performClick()
    /** Buttons whose labels the code leaves empty, in screen order. */
    private fun blankButton(index: Int) = compose.onAllNodes(hasText("") and hasClickAction() and !hasSetTextAction())[index].performScrollTo().performClick()
    /**
     * Each queued op's payload is parsed as JSON so tests can read note_text, meta, action and
     * event_type.
     */
    private fun payloads() = queuedOps().map { JSONObject(it.payloadJson) }

    /** A preset saved on Kindergarten queues a note; the screen's and the home tile's counters count it. */
    @Test fun kindergartenPresetSavedAndCounted() {
        home()
        tap("Присъствие, болест, такси и бележки")
        waitUntilText("Нов запис")
        press("Болен")
        type("Бележка (по желание)", "Температура")
        press("Запази")
        // The screen's counters are checked before Home, so they must update from the local row
        // alone, without a sync.
        waitUntilText("Болест: 1 · Закъснения: 0 · Ваканция: 0")
        waitUntilText("Днес: 1 · Присъствия: 0 · Отсъствия: 0")
        // The row shows before its op is queued: wait for the op.
        waitUntil(what = "the queued note") { payloads().isNotEmpty() }
        val op = payloads().single()
        // The preset becomes a multi-line note: the preset title, its type and status key, then
        // the typed note on a line of its own.
        assertEquals("Градина: Болен\nТип: sick\nСтатус: sick\nБележка: Температура", op.getString("note_text"))
        assertEquals("kindergarten", op.getJSONObject("meta").getString("source_screen"))
        press("Назад")
        // Home's tile subtitle counts the module's records; scrolling to it fails unless that text
        // is there.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("1 записа за градина"))
    }

    /** School keeps a timetable and homework as queued notes; a homework edit and a lesson delete change the queue. */
    @Test fun schoolTimetableAndHomework() {
        home(years = 9)
        tap("Днес, програма, домашни, оценки, срещи и курсове")
        press("Програма")
        type("Предмет", "Математика")
        // With only the subject typed, the lesson gets the default slot shown in the row.
        press("Добави час")
        waitUntilText("08:00–08:40 Математика")
        press("Домашни")
        type("Задача", "Упр. 5")
        type("Предмет", "Математика")
        press("Запази")
        waitUntilText("За правене 1 · за проверка 0 · готови 0 · общо 1")
        icon(0)
        // The homework edit changes the raw note text, including its status line; setting the
        // status to done moves the count from to-do to done.
        compose.onAllNodes(hasSetTextAction() and hasText("Домашно: Упр. 5", substring = true))[0]
            .performTextReplacement("Домашно: Упр. 6\nПредмет: Математика\nСтатус: done")
        // The first blank-labelled button confirms the edit.
        blankButton(0)
        waitUntilText("За правене 0 · за проверка 0 · готови 1 · общо 1")
        waitUntilText("Упр. 6")
        waitUntil(what = "the edited queued note") { payloads().any { "Упр. 6" in it.getString("note_text") } }
        press("Програма")
        icon(0)
        // With the lesson's icon pressed, the third blank-labelled button is the one that removes
        // the lesson, which gone() then confirms.
        blankButton(2)
        gone("08:00–08:40 Математика")
        // single() shows that the lesson's op left the queue and that the homework edit replaced
        // its queued note rather than adding a second op.
        val op = payloads().single()
        assertEquals("Домашно: Упр. 6\nПредмет: Математика\nСтатус: done", op.getString("note_text"))
        // A homework note is queued without an end time.
        assertTrue(!op.has("ends_at"))
    }

    /** Contacts lists the server's records, adds one through the module API, edits it and deletes another. */
    @Test fun contactsAddListEditDelete() {
        lifeServer("contacts", "Контакт: Д-р Петрова\nРоляКлюч: pediatrician\nТелефон: 0888123456")
        // Adding an e-mail to the seeded record's meta is what shows that contact's e-mail button.
        records[0]["meta"] = mapOf("source_screen" to "contacts", "email" to "petrova@example.com")
        home()
        tap("Лекари, учители и emergency")
        waitUntilText("Д-р Петрова")
        // With no mail app the e-mail button says so instead of crashing.
        shadowOf(app).checkActivities(true)
        press("Имейл")
        assertEquals("Няма приложение за имейл", ShadowToast.getTextOfLatestToast())
        press("Добави")
        type("Име", "Г-жа Иванова")
        type("Телефон", "0899111222")
        press("Запази контакт")
        waitUntilText("Г-жа Иванова")
        val created = server.hits.single { it.key == "life:create" }
        assertEquals("contacts", created.request.requestUrl!!.queryParameter("module"))
        assertEquals(12, created.json().getInt("subject_id"))
        // When no role is picked, the new contact gets the kindergarten_teacher role key, as the
        // start of the note shows.
        assertTrue(created.json().getString("note_text").startsWith("Контакт: Г-жа Иванова\nРоляКлюч: kindergarten_teacher"))
        assertTrue("Телефон: 0899111222" in created.json().getString("note_text"))
        // The rows show edit and delete icons in pairs; index 2 is the edit icon of the second
        // row, which the update assertion shows to be the created record 601.
        icon(2)
        type("Име", "Мария Иванова")
        press("Запази")
        waitUntilText("Мария Иванова")
        val update = server.bodies("life:update").single()
        assertTrue(update.getInt("id") == 601 && update.getString("note_text").startsWith("Контакт: Мария Иванова\n"))
        // Index 1 is the delete icon of the seeded record 500; the second clickable node in the
        // dialog then confirms.
        icon(1)
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[1].performClick()
        gone("Д-р Петрова")
        assertEquals(500, server.bodies("life:delete").single().getInt("id"))
    }

    /** Expenses adds an expense with the typed amount and category, lists it and edits it through the module API. */
    @Test fun expensesAddListEdit() {
        // The amount sits on its own line after an empty label, the same way the app writes it on
        // create.
        lifeServer("expenses", "Разход: Такса март\n: 120\nКатегорияКлюч: kindergarten_fee")
        home()
        tap("Такси, дрехи, спорт и нужди")
        waitUntilText("Такса март")
        press("Добави")
        type("За какво", "Маратонки")
        // The amount is typed with a decimal comma, and the created note shows it stored with a
        // dot as 45.50.
        type("Сума", "45,50")
        press("Запази разход")
        waitUntilText("Маратонки")
        assertEquals("Разход: Маратонки\n: 45.50\nКатегорияКлюч: kindergarten_fee", server.bodies("life:create").single().getString("note_text"))
        // Here index 0 is already the new expense's edit icon, as the 601 in the update assertion
        // shows.
        icon(0)
        compose.onAllNodes(hasSetTextAction() and hasText("Разход: Маратонки", substring = true))[0]
            .performTextReplacement("Разход: Маратонки за футбол\n: 45.50\nКатегорияКлюч: sport")
        blankButton(0)
        waitUntilText("Маратонки за футбол")
        assertEquals(601, server.bodies("life:update").single().getInt("id"))
    }

    /** Documents adds a document through the module API, lists it and deletes it. */
    @Test fun documentsAddListDelete() {
        lifeServer("documents", "Документ: Медицинска бележка\nТипКлюч: health")
        home()
        tap("Бележки за документи и срокове")
        waitUntilText("Медицинска бележка")
        press("Добави")
        type("Заглавие", "Акт за раждане")
        type("Издаден от", "Община")
        press("Запази документ")
        waitUntilText("Акт за раждане")
        val note = server.bodies("life:create").single().getString("note_text")
        // Without a chosen type the document gets the kindergarten type key, and the issuer is
        // written on a line of its own.
        assertTrue(note.startsWith("Документ: Акт за раждане\nТипКлюч: kindergarten") && "\nОбщина\n" in note)
        // Index 1 is the delete icon that removes the created document 601; the seeded one stays
        // listed.
        icon(1)
        gone("Акт за раждане")
        assertEquals(601, server.bodies("life:delete").single().getInt("id"))
        waitUntilText("Медицинска бележка")
    }

    /** Clothes adds an item with its size through the module API and lists it. */
    @Test fun clothesAddList() {
        lifeServer("clothes", "Дрехи: Яке\nРазмер: 116")
        home()
        tap("Размери, сезонни нужди и покупки")
        // The row subtitle joins the size with a relative day; the seed is dated yesterday, while
        // a new record gets today.
        waitUntilText("116 · Вчера")
        press("Добави")
        type("Какво", "Ботуши")
        type("Размер", "30")
        press("Запази")
        waitUntilText("30 · Днес")
        assertEquals("Дрехи: Ботуши\nРазмер: 30", server.bodies("life:create").single().getString("note_text"))
        // The module name goes in the request's query string, not only in the body.
        assertEquals("clothes", server.hits.single { it.key == "life:create" }.request.requestUrl!!.queryParameter("module"))
    }

    /** A place is a dated note from "places" through the queue; an edit changes the queued note, a delete drops it. */
    @Test fun placesAddEditDelete() {
        home()
        tap("Градина, лекар, спорт и важни адреси")
        press("Добави място")
        type("Име", "Площадка Борово")
        type("Адрес", "ул. Бор 1")
        press("Запази място")
        waitUntilText("Площадка Борово")
        waitUntil(what = "the queued note") { payloads().isNotEmpty() }
        val op = payloads().single()
        // Without a chosen type a place defaults to kindergarten, and a fixed visibility line is
        // always added to the note.
        assertEquals("Място: Площадка Борово\nТип: Детска градина\nАдрес: ул. Бор 1\nВидимост: Семейно за хората с достъп до детето", op.getString("note_text"))
        assertEquals("places", op.getJSONObject("meta").getString("source_screen"))
        icon(0)
        type("Адрес", "ул. Бор 3")
        press("Запази промените")
        // single() shows that the edit rewrote the queued note in place instead of queueing a
        // second op.
        waitUntil { "Адрес: ул. Бор 3" in payloads().single().getString("note_text") }
        icon(1)
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[1].performClick()
        gone("Площадка Борово")
        // Deleting a place that was never synced drops its queued op and its local note event
        // alike.
        assertTrue(queuedOps().isEmpty() && events(12).none { it.eventType == "note" })
    }

    /** Activity starts and stops a walk and a play and saves a sport note. */
    @Test fun activityWalkPlayAndSportNote() {
        home(years = 9)
        val tile = "Разходки, игра и спорт"
        // Each start or stop action returns to Home, so the tile is tapped again before each
        // press.
        listOf("Старт разходка", "Стоп разходка", "Старт игра", "Стоп игра").forEach {
            tap(tile)
            press(it)
            waitUntilText("Синхронизирай сега")
        }
        tap(tile)
        type("Какво беше? футбол, танци, тренировка…", "Футбол")
        press("Добави активност")
        waitUntilText("Футбол")
        // Four interval ops plus the note make five payloads, in the order the assertion below
        // lists them.
        waitUntil(what = "the queued sport note") { payloads().size == 5 }
        assertEquals(listOf("interval_start walk", "interval_close walk", "interval_start play", "interval_close play", "event_create note"),
            payloads().map { "${it.getString("action")} ${it.getString("event_type")}" })
        assertEquals("Активност: Футбол", payloads().last().getString("note_text"))
        assertTrue(events(12).any { it.eventType == "play" && it.endsAt != null })
    }
}
