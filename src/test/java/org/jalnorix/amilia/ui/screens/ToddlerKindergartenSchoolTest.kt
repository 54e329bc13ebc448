/*
 * Tests kindergarten statistics over notes built from presets, the ordering of the school
 * timetable, and that toddler presets save values the feeding form lists. Every event is a "note"
 * whose text doubles as its id, dated today at 08:00 unless a time is given.
 */
package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.data.db.entity.EventEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ToddlerKindergartenSchoolTest {
    private fun note(text: String, at: String = "${todayDate()} 08:00:00") =
        EventEntity(text, null, 1, "note", null, at, null, null, null, text, "{}", "pending", at)

    @Test
    fun kindergartenStatsCountPresetNotes() {
        val (present, fee) = kindergartenPresets[0] to kindergartenPresets.first { it.recordType == "fee" }
        val events = listOf(
            note(kindergartenNote(present, "", "")),
            note(kindergartenNote(present, "", ""), "2024-01-02 08:00:00"),
            note(kindergartenNote(fee, "", "50")),
            note("Училище: среща"),
        )
        // The expected values fix how two presence notes are counted, one of them dated
        // 2024-01-02, along with a fee note of 50 and a note from another section.
        assertEquals(KindergartenStats(2, 2, 0, 0, 0, 0, 1, 0), kindergartenStats(events))
    }

    @Test
    fun timetableOrdersByDayThenStart() {
        fun lesson(day: String, subject: String, start: String) =
            note(schoolNote("Училищна програма:", subject, listOf("ДенКлюч" to day, "Начало" to start)))
        // Days come out in week order, so mon comes before fri even though the fri lesson is
        // listed first. Within a day, lessons run by start time. The homework note has no place in
        // the table.
        val table = schoolTimetable(listOf(lesson("fri", "C", "08:00"), lesson("mon", "A", "10:00"), lesson("mon", "B", "09:00"), note("Домашно: x")))
        assertEquals(listOf("mon", "fri"), table.keys.toList())
        assertEquals(listOf("B", "A"), table.getValue("mon").map { it.subject })
    }

    @Test
    fun toddlerPresetsSaveValuesTheViewModelAccepts() {
        val feeding = toddlerFeedingPresets.map { listOf(it.subtype, it.amount, it.unit) } + toddlerMealPresets.map { listOf(it.subtype, it.amount, it.unit) }
        feeding.forEach { (subtype, amount, unit) ->
            assertTrue(subtype, subtypeOptionsForEvent("feeding").any { it.first == subtype } && unitOptionsForSubtype(subtype).any { it.first == unit })
            // An amount may be blank, or must parse as a number once a decimal comma is turned
            // into a dot.
            assertTrue(amount, amount.isBlank() || amount.replace(',', '.').toDoubleOrNull() != null)
        }
        // Every note preset must start with one of the three prefixes listed.
        toddlerNotePresets.forEach { p -> assertTrue(p.note, listOf("Умение:", "Настроение:", "Развитие:").any { p.note.startsWith(it) }) }
    }
}
