/*
 * Tests the screens' shared helpers for timestamps, day keys and headers, durations, overlap of an
 * interval with a day, the home summary and event meta text. Expected values for "today" and "now"
 * are derived from the clock, so the tests hold on any date. The file also defines the
 * package-level event builder used by ChildLifeRecordUiTest.
 */
package org.jalnorix.amilia.ui.screens

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Every event gets id "l1", subject 1 and "synced"; only the fields a test passes differ.
 */
internal fun event(type: String, startsAt: String, endsAt: String? = null, subtype: String? = null, amount: Double? = null, unit: String? = null, note: String? = null, meta: String = "{}") =
    EventEntity("l1", null, 1L, type, subtype, startsAt, endsAt, amount, unit, note, meta, "synced", "")

class ScreenHelpersTest {
    private val today = LocalDate.now()

    @Test fun buildsAndReadsTimestamps() {
        // The date is trimmed and the hour padded. A month of 13 or an empty time gives null
        // instead.
        assertEquals("2024-03-05 07:05:00", dateTimeStringOrNull(" 2024-03-05 ", "7:05"))
        assertNull(dateTimeStringOrNull("2024-13-05", "07:05"))
        assertNull(dateTimeStringOrNull("2024-03-05", ""))
        // The 'T' form without seconds and the space form with seconds parse to the same time.
        assertEquals(parseEventDateTime("2024-03-05T07:05"), parseEventDateTime("2024-03-05 07:05:00"))
        assertNull(parseEventDateTime("вчера"))
        assertEquals("2024-03-05", datePart("2024-03-05 07:05:00"))
        assertEquals("07:05", timePart("2024-03-05T07:05:30"))
        // A null timestamp falls back to today's date.
        assertEquals(currentDateInput(), datePart(null))
    }

    @Test fun dayKeysAndHeaders() {
        // A sleep that runs past midnight is filed under the day it started.
        assertEquals("2024-03-05", eventDisplayDayKey(event("sleep", "2024-03-05 23:30:00", "2024-03-06 06:00:00")))
        assertEquals("Днес", dayHeader(today.toString()))
        assertEquals("Вчера", dayHeader(today.minusDays(1).toString()))
        // Dates other than today and yesterday are shown as dd.MM.yyyy, and text that does not
        // parse is returned unchanged.
        assertEquals("05.03.2024", dayHeader("2024-03-05"))
        assertEquals("x", dayHeader("x"))
    }

    @Test fun durationsAndElapsedTime() {
        // 07:00 to 08:35 is 95 minutes, shown as 1ч 35м. An end before the start clamps to 0м, and
        // a missing end gives an empty label.
        assertEquals("1ч 35м", durationLabel("2024-03-05 07:00:00", "2024-03-05 08:35:00"))
        assertEquals("0м", durationLabel("2024-03-05 08:00:00", "2024-03-05 07:00:00"))
        assertEquals("", durationLabel("2024-03-05 08:00:00", null))
        // Starting 95 minutes before now makes the running label 1ч 35м; an empty start gives the
        // bare word.
        val started = LocalDateTime.now().minusMinutes(95).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        assertEquals("Тече 1ч 35м", elapsedLabel(started))
        assertEquals("Тече", elapsedLabel(""))
    }

    @Test fun overlapOfAnIntervalWithADay() {
        val night = event("sleep", "2024-03-05 23:30:00", "2024-03-06 06:15:00")
        // 23:30 to midnight is 30 minutes on the first day, and midnight to 06:15 is 375 minutes
        // on the second. An event with no end overlaps nothing.
        assertEquals(30, overlapMinutesForDay(night, "2024-03-05"))
        assertEquals(375, overlapMinutesForDay(night, "2024-03-06"))
        assertEquals(0, overlapMinutesForDay(night, "2024-03-07"))
        assertEquals(0, overlapMinutesForDay(event("walk", "2024-03-05 10:00:00"), "2024-03-05"))
        assertTrue(eventTouchesDay(night, "2024-03-06"))
        assertFalse(eventTouchesDay(night, "2024-03-07"))
        // An event without an end still touches the day it starts on.
        assertTrue(eventTouchesDay(event("feeding", "2024-03-07 10:00:00"), "2024-03-07"))
    }

    @Test fun todaySummaryCountsOnlyToday() {
        val y = today.minusDays(1)
        val summary = buildHomeTodaySummary(listOf(
            event("sleep", "$y 23:00:00", "$today 01:30:00"),
            event("feeding", "$today 08:00:00"),
            event("feeding", "$y 08:00:00"),
            event("care", "$today 09:00:00"),
        ))
        // Only the part of the night sleep after midnight counts, 00:00 to 01:30, so the label
        // reads 1ч 30м. Yesterday's feeding is not counted, and with no walk the walk line shows
        // 0м.
        assertEquals("Сън днес: 1ч 30м", summary.sleepLine)
        assertEquals("Хранения днес: 1", summary.feedingLine)
        assertEquals("Разходка днес: 0м", summary.walkLine)
        assertEquals("Грижа днес: 1", summary.careLine)
    }

    @Test fun eventMetaTextJoinsSubtypeLabelAndAmount() {
        // A known subtype becomes its label, and 120.0 prints without decimals, joined by " · ".
        // An unknown subtype stays raw.
        assertEquals("Мляко · 120 ml", eventMetaText(event("feeding", "2024-03-05 08:00:00", subtype = "milk", amount = 120.0, unit = "ml")))
        assertEquals("custom", eventMetaText(event("care", "2024-03-05 08:00:00", subtype = "custom")))
    }
}
