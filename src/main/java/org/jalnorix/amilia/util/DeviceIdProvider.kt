/*
 * Keeps one generated device identifier in private shared preferences, creating it on first
 * request and returning the stored value afterwards.
 */
package org.jalnorix.amilia.util

import android.content.Context

import java.util.UUID

class DeviceIdProvider(private val context: Context) {
    private val prefs = context.getSharedPreferences("amilia_device", Context.MODE_PRIVATE)

    fun getOrCreate(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) return existing

        val generated = "android-${UUID.randomUUID()}"
        // A blank stored value is treated as missing and overwritten; apply writes in the
        // background while the new value is returned at once.
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }

    companion object {
        private const val KEY_DEVICE_ID = "device_id"
    }
}
