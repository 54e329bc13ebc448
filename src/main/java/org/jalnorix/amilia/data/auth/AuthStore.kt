/*
 * Persists the session token, device id, selected subject, theme choice, reminder settings and
 * per-subject module toggles in one Preferences DataStore file. All reads go through authFlow,
 * which maps the raw preferences into an AuthSnapshot and fills in defaults. Each setter runs its
 * own atomic edit transaction on the same store. The one-shot getters and clear take the first
 * snapshot the flow emits. Module toggles share a single string key that is decoded, changed and
 * re-encoded inside one edit.
 */
package org.jalnorix.amilia.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate creates the DataStore once and shares it, so every AuthStore instance reads and
 * writes the same file.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore("amilia_auth")

class AuthStore(private val context: Context) {
    // An IOException while reading becomes an empty Preferences, so the flow emits an all-default
    // snapshot instead of failing; other errors still propagate. Intervals are clamped again on
    // read, so a stored 20 surfaces as 12 and a stored 0 as 1.
    val authFlow: Flow<AuthSnapshot> = context.authDataStore.data
        .catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map { pref ->
            AuthSnapshot(
                token = pref[KEY_TOKEN].orEmpty(),
                deviceId = pref[KEY_DEVICE_ID].orEmpty(),
                selectedSubjectId = pref[KEY_SELECTED_SUBJECT_ID],
                themeMode = pref[KEY_THEME_MODE] ?: "system",
                customThemeId = pref[KEY_CUSTOM_THEME_ID].orEmpty(),
                customThemeName = pref[KEY_CUSTOM_THEME_NAME].orEmpty(),
                customThemeJson = pref[KEY_CUSTOM_THEME_JSON].orEmpty(),
                reminderSettings = ReminderSettings(
                    feedingEnabled = pref[KEY_REMINDER_FEEDING_ENABLED] ?: false,
                    feedingIntervalHours = (pref[KEY_REMINDER_FEEDING_INTERVAL_HOURS] ?: 3).coerceIn(1, 12),
                    sleepEnabled = pref[KEY_REMINDER_SLEEP_ENABLED] ?: false,
                    sleepIntervalHours = (pref[KEY_REMINDER_SLEEP_INTERVAL_HOURS] ?: 3).coerceIn(1, 12),
                    monthlyAnniversaryEnabled = pref[KEY_REMINDER_MONTHLY_ANNIVERSARY_ENABLED] ?: false,
                ),
                childModulePrefs = pref[KEY_CHILD_MODULE_PREFS].orEmpty(),
            )
        }

    suspend fun setDeviceId(deviceId: String) {
        context.authDataStore.edit { pref ->
            pref[KEY_DEVICE_ID] = deviceId
        }
    }

    suspend fun saveSession(token: String, selectedSubjectId: Long?) {
        context.authDataStore.edit { pref ->
            pref[KEY_TOKEN] = token
            // Only positive ids are stored; null, 0 or a negative id removes any earlier
            // selection, so a new session does not inherit the old one.
            if (selectedSubjectId != null && selectedSubjectId > 0) {
                pref[KEY_SELECTED_SUBJECT_ID] = selectedSubjectId
            } else {
                pref.remove(KEY_SELECTED_SUBJECT_ID)
            }
        }
    }

    // Unlike saveSession, this has no positivity check: any id, including 0 or a negative one, is
    // written as given.
    suspend fun setSelectedSubjectId(selectedSubjectId: Long) {
        context.authDataStore.edit { pref ->
            pref[KEY_SELECTED_SUBJECT_ID] = selectedSubjectId
        }
    }

    // Returns "system" when nothing was saved or when reading failed with an IOException.
    suspend fun getThemeMode(): String = authFlow.first().themeMode

    suspend fun setThemeMode(themeMode: String) {
        // The match ignores case, so "Dark" is stored as "dark"; anything else, including blank
        // input, falls back to "system".
        context.authDataStore.edit { pref ->
            pref[KEY_THEME_MODE] = when (themeMode.lowercase()) {
                "light", "dark" -> themeMode.lowercase()
                else -> "system"
            }
        }
    }

    suspend fun setCustomTheme(id: String, name: String, json: String) {
        // All three keys are written in one edit, so readers never see one theme's id paired with
        // another theme's JSON.
        context.authDataStore.edit { pref ->
            pref[KEY_CUSTOM_THEME_ID] = id
            pref[KEY_CUSTOM_THEME_NAME] = name
            pref[KEY_CUSTOM_THEME_JSON] = json
        }
    }

    suspend fun clearCustomTheme() {
        context.authDataStore.edit { pref ->
            pref.remove(KEY_CUSTOM_THEME_ID)
            pref.remove(KEY_CUSTOM_THEME_NAME)
            pref.remove(KEY_CUSTOM_THEME_JSON)
        }
    }

    // Missing keys yield the defaults from authFlow: toggles are false and intervals are 3.
    suspend fun getReminderSettings(): ReminderSettings = authFlow.first().reminderSettings

    suspend fun setFeedingReminderEnabled(enabled: Boolean) {
        context.authDataStore.edit { pref ->
            pref[KEY_REMINDER_FEEDING_ENABLED] = enabled
        }
    }

    suspend fun setFeedingReminderIntervalHours(hours: Int) {
        // Out-of-range hours are clamped before saving; for example, 0 becomes 1 and 24 becomes
        // 12.
        context.authDataStore.edit { pref ->
            pref[KEY_REMINDER_FEEDING_INTERVAL_HOURS] = hours.coerceIn(1, 12)
        }
    }

    suspend fun setSleepReminderEnabled(enabled: Boolean) {
        context.authDataStore.edit { pref ->
            pref[KEY_REMINDER_SLEEP_ENABLED] = enabled
        }
    }

    suspend fun setSleepReminderIntervalHours(hours: Int) {
        // This uses the same 1..12 clamping as the feeding interval.
        context.authDataStore.edit { pref ->
            pref[KEY_REMINDER_SLEEP_INTERVAL_HOURS] = hours.coerceIn(1, 12)
        }
    }

    suspend fun setMonthlyAnniversaryReminderEnabled(enabled: Boolean) {
        context.authDataStore.edit { pref ->
            pref[KEY_REMINDER_MONTHLY_ANNIVERSARY_ENABLED] = enabled
        }
    }

    suspend fun setChildModuleEnabled(subjectId: Long, moduleId: String, enabled: Boolean) {
        // Normalizing the id keeps the ':', ';' and '=' separators out of the encoded string; for
        // example, "  Sleep Log! " becomes "sleeplog".
        val cleanModuleId = moduleId.trim().lowercase().filter { it.isLetterOrDigit() || it == '_' || it == '-' }
        // Non-positive subject ids, and module ids that normalize to an empty string, are ignored
        // without any error.
        if (subjectId <= 0 || cleanModuleId.isBlank()) return
        context.authDataStore.edit { pref ->
            val current = decodeModulePrefs(pref[KEY_CHILD_MODULE_PREFS].orEmpty()).toMutableMap()
            // The key combines subject and module; for example, subject 7 with module "sleep"
            // gives "7:sleep". Setting the same pair again overwrites its entry.
            current["$subjectId:$cleanModuleId"] = enabled
            pref[KEY_CHILD_MODULE_PREFS] = encodeModulePrefs(current)
        }
    }

    // Drops the session but keeps theme, reminder and module preferences.
    suspend fun clear() {
        // If reading throws, defaults are preserved instead, so the theme falls back to "system"
        // and the reminders to their defaults.
        val current = runCatching { authFlow.first() }.getOrDefault(AuthSnapshot())
        val preservedThemeMode = current.themeMode
        val preservedCustomThemeId = current.customThemeId
        val preservedCustomThemeName = current.customThemeName
        val preservedCustomThemeJson = current.customThemeJson
        val preservedReminderSettings = current.reminderSettings
        val preservedModulePrefs = current.childModulePrefs
        context.authDataStore.edit { pref ->
            pref.clear()
            pref[KEY_THEME_MODE] = preservedThemeMode
            // A custom theme is restored only when both its id and its JSON are non-blank; a
            // partial theme is dropped.
            if (preservedCustomThemeId.isNotBlank() && preservedCustomThemeJson.isNotBlank()) {
                pref[KEY_CUSTOM_THEME_ID] = preservedCustomThemeId
                pref[KEY_CUSTOM_THEME_NAME] = preservedCustomThemeName
                pref[KEY_CUSTOM_THEME_JSON] = preservedCustomThemeJson
            }
            // Reminder values are always written back, so defaults become stored keys even if they
            // were absent before.
            pref[KEY_REMINDER_FEEDING_ENABLED] = preservedReminderSettings.feedingEnabled
            pref[KEY_REMINDER_FEEDING_INTERVAL_HOURS] = preservedReminderSettings.feedingIntervalHours
            pref[KEY_REMINDER_SLEEP_ENABLED] = preservedReminderSettings.sleepEnabled
            pref[KEY_REMINDER_SLEEP_INTERVAL_HOURS] = preservedReminderSettings.sleepIntervalHours
            pref[KEY_REMINDER_MONTHLY_ANNIVERSARY_ENABLED] = preservedReminderSettings.monthlyAnniversaryEnabled
            if (preservedModulePrefs.isNotBlank()) {
                pref[KEY_CHILD_MODULE_PREFS] = preservedModulePrefs
            }
        }
    }

    // Format: "key=1;key=0", where any value other than "0" means enabled.
    private fun decodeModulePrefs(raw: String): Map<String, Boolean> {
        if (raw.isBlank()) return emptyMap()
        // Malformed entries are skipped: those with no '=', with '=' at index 0, or with a blank
        // key. For example, "7:a=1;bad;7:b=0" decodes to 7:a enabled and 7:b disabled.
        return raw.split(';').mapNotNull { entry ->
            val split = entry.indexOf('=')
            if (split <= 0) return@mapNotNull null
            val key = entry.substring(0, split).trim()
            val value = entry.substring(split + 1).trim()
            if (key.isBlank()) return@mapNotNull null
            // When a key appears more than once, the last occurrence wins, because toMap
            // overwrites earlier pairs.
            key to (value != "0")
        }.toMap()
    }

    private fun encodeModulePrefs(values: Map<String, Boolean>): String {
        // Sorting by key makes the output deterministic, so equal maps always encode to the same
        // string.
        return values.entries
            .sortedBy { it.key }
            .joinToString(";") { (key, enabled) -> "$key=${if (enabled) "1" else "0"}" }
    }

    // These key names are the identifiers stored on disk; renaming one leaves its previously saved
    // value unread.
    companion object {
        private val KEY_TOKEN = stringPreferencesKey("token")
        private val KEY_DEVICE_ID = stringPreferencesKey("device_id")
        private val KEY_SELECTED_SUBJECT_ID = longPreferencesKey("selected_subject_id")
        private val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        private val KEY_CUSTOM_THEME_ID = stringPreferencesKey("custom_theme_id")
        private val KEY_CUSTOM_THEME_NAME = stringPreferencesKey("custom_theme_name")
        private val KEY_CUSTOM_THEME_JSON = stringPreferencesKey("custom_theme_json")
        private val KEY_REMINDER_FEEDING_ENABLED = booleanPreferencesKey("reminder_feeding_enabled")
        private val KEY_REMINDER_FEEDING_INTERVAL_HOURS = intPreferencesKey("reminder_feeding_interval_hours")
        private val KEY_REMINDER_SLEEP_ENABLED = booleanPreferencesKey("reminder_sleep_enabled")
        private val KEY_REMINDER_SLEEP_INTERVAL_HOURS = intPreferencesKey("reminder_sleep_interval_hours")
        private val KEY_REMINDER_MONTHLY_ANNIVERSARY_ENABLED = booleanPreferencesKey("reminder_monthly_anniversary_enabled")
        private val KEY_CHILD_MODULE_PREFS = stringPreferencesKey("child_module_prefs_v1")
    }
}
