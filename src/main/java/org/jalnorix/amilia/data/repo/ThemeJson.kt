package org.jalnorix.amilia.data.repo

import java.net.URL

internal suspend fun AmiliaRepository.readThemeJson(theme: ThemePackageSummary): String {
    // theme.file is appended unescaped; loadThemePackageList only admits slash-free .json names.
    val url = "https://themes-host.example/fbp/storage/themes/${theme.file}"
    return URL(url).readText()
}
