/*
 * Checks insightDateRange and periodInsightSummary on a two-day range ending 2024-05-10, whose day
 * keys run oldest first. The fixture mixes events inside and outside the range, including a sleep
 * that crosses midnight.
 */
package org.jalnorix.amilia.ui.screens

import java.time.LocalDate
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class ChildLifeInsightsSummaryTest {
    private fun event(id: String, type: String, start: String, end: String? = null, subtype: String? = null, amount: Double? = null) =
        EventEntity(id, null, 1, type, subtype, start, end, amount, null, null, "{}", "synced", start)

    @Test
    fun periodSummaryCountsOnlyTheRangeAndSplitsNightSleep() {
        val range = insightDateRange(2, LocalDate.parse("2024-05-10"))
        assertEquals(listOf("2024-05-09", "2024-05-10"), range.dayKeys)
        val events = listOf(
            event("f1", "feeding", "2024-05-10 08:00:00", subtype = "milk", amount = 120.0),
            event("f0", "feeding", "2024-05-08 08:00:00", subtype = "milk", amount = 60.0),
            event("s1", "sleep", "2024-05-09 23:00:00", "2024-05-10 06:00:00"),
            event("s2", "sleep", "2024-05-10 13:00:00", "2024-05-10 14:30:00"),
            event("w1", "walk", "2024-05-10 10:00:00", "2024-05-10 10:45:00"),
            event("c1", "care", "2024-05-09 09:00:00"),
        )
        // f0 on 2024-05-08 falls outside, leaving one feeding of 120 ml. s2 lasts 90 minutes and
        // s1 runs 23:00 to 06:00, 420 minutes, so the two sleeps give 510. w1 gives one walk of 45
        // minutes, and c1 gives one care event.
        assertEquals(
            PeriodInsightSummary(1, 120.0, 0.0, 0.0, 0.0, 2, 90, 420, 510, 1, 45, 0, 0, 1, 0),
            periodInsightSummary(events, range),
        )
    }
}
