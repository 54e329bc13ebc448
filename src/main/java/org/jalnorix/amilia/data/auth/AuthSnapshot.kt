/*
 * Immutable view of everything the store persists; each default matches the value read back when
 * its key is absent.
 */
package org.jalnorix.amilia.data.auth

data class AuthSnapshot(
    val token: String = "",
    val deviceId: String = "",
    val selectedSubjectId: Long? = null,
    val themeMode: String = "system",
    val customThemeId: String = "",
    val customThemeName: String = "",
    val customThemeJson: String = "",
    val reminderSettings: ReminderSettings = ReminderSettings(),
    val childModulePrefs: String = "",
)
