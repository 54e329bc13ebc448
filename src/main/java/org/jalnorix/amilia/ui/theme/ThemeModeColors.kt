/*
 * Reads named color strings from a JSON object; a missing, blank or unparseable value, whose
 * parseColor exception runCatching catches, yields the fallback.
 */
package org.jalnorix.amilia.ui.theme

import androidx.compose.ui.graphics.Color

import org.json.JSONObject

internal data class ThemeModeColors(
    private val data: JSONObject
) {
    fun color(name: String, fallback: Color): Color {
        val value = data.optString(name, "").trim()
        if (value.isBlank()) return fallback
        return runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrDefault(fallback)
    }
}
