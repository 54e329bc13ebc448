/*
 * Downloads a theme's JSON text from themesBaseUrl plus its file name, reading on the IO
 * dispatcher.
 */
package org.jalnorix.amilia.data.repo

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AmiliaRepository.readThemeJson(theme: ThemePackageSummary): String {
    val url = "$themesBaseUrl${theme.file}"
    return withContext(Dispatchers.IO) { URL(url).readText() }
}
