/*
 * Normalizes a theme mode to light, dark or system, saves it and mirrors it into the UI state.
 */
package org.jalnorix.amilia.ui

suspend fun RootViewModel.storeThemeMode(themeMode: String) {
    // Matching ignores case; anything but light or dark, even blank, becomes system.
    val normalized = when (themeMode.lowercase()) {
        "light", "dark" -> themeMode.lowercase()
        else -> "system"
    }
    repository.authStore.setThemeMode(normalized)
    _uiState.value = _uiState.value.copy(themeMode = normalized)
}
