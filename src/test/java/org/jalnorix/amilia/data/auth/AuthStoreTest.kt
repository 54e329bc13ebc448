/*
 * Checks AuthStore's persisted settings through a one-shot read of authFlow and its getters. The
 * checks are: clear drops only the session, saveSession keeps only a positive subject, theme mode
 * and reminder intervals are normalised, and child module switches are encoded in one string.
 * Because clear leaves everything but the session, each test writes every value it asserts.
 */
package org.jalnorix.amilia.data.auth

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The "amilia_auth" DataStore is one per process, so each test sets what it reads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthStoreTest {
    private val store = AuthStore(ApplicationProvider.getApplicationContext())
    /**
     * Reads the current settings once with first instead of collecting.
     */
    private fun snap() = runBlocking { store.authFlow.first() }

    /**
     * Runs before every test so no token or subject leaks in from an earlier one.
     */
    @Before fun reset() = runBlocking { store.clear() }

    @Test fun clearDropsSessionButKeepsThemeRemindersAndModules() = runBlocking {
        store.saveSession("tok", 5)
        store.setThemeMode("dark")
        store.setCustomTheme("t1", "Sea", "{}")
        store.setFeedingReminderEnabled(true)
        store.setSleepReminderIntervalHours(5)
        store.setChildModuleEnabled(7, "walk", false)
        store.clear()
        val s = snap()
        // After clear the token reads as an empty string and the subject as null.
        assertEquals("" to null, s.token to s.selectedSubjectId)
        assertEquals(listOf("dark", "t1", "Sea", "{}"), listOf(s.themeMode, s.customThemeId, s.customThemeName, s.customThemeJson))
        assertTrue(s.reminderSettings.feedingEnabled)
        assertEquals(5, s.reminderSettings.sleepIntervalHours)
        // Each switch is stored as subject:module=flag, with 0 for off.
        assertTrue(s.childModulePrefs.contains("7:walk=0"))
    }

    @Test fun saveSessionStoresOnlyPositiveSubject() = runBlocking {
        store.saveSession("tok", 3)
        assertEquals("tok" to 3L, snap().let { it.token to it.selectedSubjectId })
        // 0 is not positive, so the earlier subject 3 is removed rather than replaced with 0.
        store.saveSession("tok", 0)
        assertNull(snap().selectedSubjectId)
    }

    @Test fun themeModeNormalised() = runBlocking {
        store.setThemeMode("DARK")
        assertEquals("dark", store.getThemeMode())
        // Known modes are lower-cased, so DARK reads as dark; an unknown mode falls back to
        // system.
        store.setThemeMode("purple")
        assertEquals("system", store.getThemeMode())
    }

    @Test fun reminderIntervalsClampedTo1Through12() = runBlocking {
        store.setFeedingReminderIntervalHours(0)
        store.setSleepReminderIntervalHours(40)
        // 0 is raised to 1 and 40 is lowered to 12.
        assertEquals(1 to 12, store.getReminderSettings().let { it.feedingIntervalHours to it.sleepIntervalHours })
    }

    @Test fun moduleSwitchesEncodedPerSubjectWithCleanedId() = runBlocking {
        store.setChildModuleEnabled(9, " Growth Chart!", true)
        store.setChildModuleEnabled(9, "feed", true)
        store.setChildModuleEnabled(9, "FEED", false)
        store.setChildModuleEnabled(0, "sleep", true)
        store.setChildModuleEnabled(9, "!?", true)
        val prefs = snap().childModulePrefs
        // Ids are lower-cased and stripped of spaces and punctuation, so " Growth Chart!" becomes
        // growthchart. FEED overwrites feed's earlier 1 with 0. Subject 0 and an id that cleans to
        // empty are dropped. Entries come out as feed before growthchart, not in the order they
        // were set.
        assertEquals("9:feed=0;9:growthchart=1", prefs.split(';').filter { it.startsWith("9:") }.joinToString(";"))
        assertFalse(prefs.contains("sleep"))
        assertFalse(prefs.contains("9:="))
    }
}
