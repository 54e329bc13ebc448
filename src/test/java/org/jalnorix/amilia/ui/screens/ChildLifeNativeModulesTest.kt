/*
 * Tests three things: the mapping from a child's age to a stage, the module catalog each stage
 * gets, and the per-subject on/off switches stored as one encoded string. Birth dates are built
 * relative to today, so the month counts hold on any run date.
 */
package org.jalnorix.amilia.ui.screens

import java.time.LocalDate
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.jalnorix.amilia.ui.ScreenMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChildLifeNativeModulesTest {
    private fun child(birthDate: String?) = SubjectEntity(5L, "Ана", birthDate, null, null, null, null)
    private fun bornMonthsAgo(months: Long) = child(LocalDate.now().minusMonths(months).toString())

    @Test fun stageFollowsAgeInMonths() {
        // A missing birth date, or one in the future, falls back to BABY.
        assertEquals(NativeChildStage.BABY, nativeChildStageForSubject(child(null)))
        assertEquals(NativeChildStage.BABY, nativeChildStageForSubject(child(LocalDate.now().plusDays(3).toString())))
        // The pairs 11/12 and 35/36 sit on either side of a stage change, at 12 and 36 months.
        val stages = listOf(11L, 12L, 35L, 36L, 84L, 180L).map { nativeChildStageForSubject(bornMonthsAgo(it)) }
        assertEquals(listOf(NativeChildStage.BABY, NativeChildStage.TODDLER, NativeChildStage.TODDLER, NativeChildStage.KINDERGARTEN, NativeChildStage.SCHOOL, NativeChildStage.TEEN), stages)
    }

    @Test fun catalogDependsOnStage() {
        assertEquals(listOf("feeding", "sleep", "walk", "play", "care", "health", "pumping", "growth"), nativeModuleCatalogForSubject(bornMonthsAgo(2)).map { it.id })
        assertEquals(ScreenMode.TODDLER_DAY, nativeModuleCatalogForSubject(bornMonthsAgo(20)).first().screenMode)
        assertEquals(ScreenMode.KINDERGARTEN, nativeModuleCatalogForSubject(bornMonthsAgo(50)).first().screenMode)
        val school = nativeModuleCatalogForSubject(bornMonthsAgo(100))
        assertEquals(ScreenMode.SCHOOL, school.first().screenMode)
        // The school catalog leaves out the pumping module that the baby catalog lists.
        assertTrue(school.none { it.screenMode == ScreenMode.PUMPING })
    }

    @Test fun moduleSwitchesAreStoredPerSubject() {
        val prefs = nativeModulePrefsEncode(mapOf("5:walk" to true, "5:sleep" to false))
        // Each entry is written as "subject:module=1" or "=0" and joined with ';'. Entries come
        // out in key order, not in the map's insertion order.
        assertEquals("5:sleep=0;5:walk=1", prefs)
        assertFalse(isNativeModuleEnabled(prefs, 5L, "sleep"))
        // Only an explicit "=0" turns a module off. An absent key, another subject or a null
        // subject all count as enabled.
        assertTrue(isNativeModuleEnabled(prefs, 5L, "feeding"))
        assertTrue(isNativeModuleEnabled(prefs, 6L, "sleep"))
        assertTrue(isNativeModuleEnabled(prefs, null, "sleep"))
        // "yes" reads as on, while an entry with an empty key or no '=' is dropped.
        assertEquals(mapOf("5:x" to true), nativeModulePrefsMap("5:x=yes;=0;bad"))
        assertFalse(enabledNativeModulesForSubject(bornMonthsAgo(2), prefs).any { it.id == "sleep" })
    }
}
