/*
 * Tests the expense pie slices built from notes written by buildExpenseNote, and the text of the
 * stage context prompt for Kesh. Timestamps are built from currentDateInput, so the events fall
 * inside the current period whatever the run date.
 */
package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.GrowthEntity
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class ExpensesKeshTest {
    private fun event(id: String, type: String, startsAt: String, note: String? = null) =
        EventEntity(id, null, 1, type, null, startsAt, null, null, null, note, "{}", "synced", "")

    @Test fun expenseSlicesSumSavedAmountsPerCategoryLargestFirst() {
        val now = "${currentDateInput()} 09:00:00"
        val slices = expenseSlices(listOf(
            event("a", "note", now, buildExpenseNote("clothes", "Обувки", "10,50 лв", "")),
            event("b", "note", now, buildExpenseNote("lunch", "", "20", "")),
            event("c", "note", now, buildExpenseNote("clothes", "Яке", "15", "зимно")),
        ))
        // "10,50 лв" reads as 10.5, with the comma taken as a decimal point and the currency text
        // dropped. Added to 15 it gives 25.5 for clothes, which comes before lunch at 20.0; the
        // counts follow the same order, 2 then 1.
        assertEquals(listOf("Дрехи / обувки" to 25.5, "Храна / стол" to 20.0), slices.map { it.label to it.amount })
        assertEquals(listOf(2, 1), slices.map { it.count })
    }

    @Test fun keshPromptDescribesThePeriod() {
        val today = currentDateInput()
        // The 2000-01-01 feeding is outside the 7 days, leaving 3 records. The latest feeding is
        // the one at 00:02, the open walk interval gives the running line, and the one growth
        // entry gives the weight line. The age text is taken as is from the subject's "2 г."
        // field.
        val prompt = buildStageKeshContextPrompt(
            stage = NativeChildStage.TODDLER,
            subject = SubjectEntity(1, "Мила", "2024-01-01", null, null, "2 г.", null),
            events = listOf(
                event("f1", "feeding", "$today 00:01:00"), event("f2", "feeding", "$today 00:02:00"),
                event("s1", "sleep", "$today 00:00:30"), event("old", "feeding", "2000-01-01 08:00:00"),
            ),
            openIntervals = listOf(OpenIntervalEntity("1:walk", null, 1, "walk", "$today 00:03:00", null, "{}", "synced", "")),
            growth = listOf(GrowthEntity("g", null, 1, "2025-01-01", 12.5, null, null, null, "synced", "")),
            periodDays = 7,
        )
        assertEquals(
            listOf(
                "Дете: Мила, етап: Малко дете, възраст: 2 г.",
                "3 записа за последните 7 дни: Хранене: 2, Сън: 1",
                "Последно хранене: $today 00:02:00",
                "Последен сън: $today 00:00:30",
                "Тече: Разходка от $today 00:03:00",
                "Последен растеж (2025-01-01): тегло 12.5 кг",
            ).joinToString("\n"),
            prompt,
        )
    }
}
