/*
 * Reminder toggles and hour intervals; AuthStore clamps the intervals to 1..12 on both read and
 * write.
 */
package org.jalnorix.amilia.data.auth

data class ReminderSettings(
    val feedingEnabled: Boolean = false,
    val feedingIntervalHours: Int = 3,
    val sleepEnabled: Boolean = false,
    val sleepIntervalHours: Int = 3,
    val monthlyAnniversaryEnabled: Boolean = false
)
