/*
 * Fetches themes.json from themesBaseUrl and turns its "themes" array into summaries sorted by
 * lowercased name, skipping unusable entries.
 */
package org.jalnorix.amilia.data.repo

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun AmiliaRepository.loadThemePackageList(): List<ThemePackageSummary> {
    val body = withContext(Dispatchers.IO) { URL("${themesBaseUrl}themes.json").readText() }
    // A missing or non-array "themes" field gives an empty list, while a body that is not a JSON
    // object throws.
    val array = JSONObject(body).optJSONArray("themes") ?: return emptyList()
    val out = mutableListOf<ThemePackageSummary>()
    for (i in 0 until array.length()) {
        val item = array.optJSONObject(i) ?: continue
        val id = item.optString("id", "").trim()
        val file = item.optString("file", "").trim()
        // Only plain ".json" file names are accepted, never paths.
        if (id.isBlank() || file.isBlank() || !file.endsWith(".json") || file.contains("/")) continue
        out += ThemePackageSummary(
            id = id,
            name = item.optString("name", id).ifBlank { id },
            file = file,
            enabled = item.optBoolean("enabled", true),
        )
    }
    return out.sortedBy { it.name.lowercase() }
}
