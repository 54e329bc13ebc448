/*
 * Renders the settings screen from a RootUiState snapshot and reports every user action through
 * the callback parameters, so the screen changes only when the caller passes in a new state. The
 * only state kept locally is the pending skin selection and whether the skin dropdown is open.
 * Most buttons and toggles call onDismissError first, which clears any earlier error before the
 * new action runs; back, logout and picking an item in the skin dropdown do not. Per-profile
 * module switches, theme mode, skin apply/clear, sync and navigation are each handed to their own
 * callback.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.ui.RootUiState

/**
 * Stateless apart from the remembered skin picker values: module toggles, theme mode and skin
 * changes only show up after the caller updates state and recomposes this function.
 */
@Composable
fun SettingsScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onOpenProfiles: () -> Unit,
    onOpenNotifications: () -> Unit,
    onSyncNow: () -> Unit,
    onSetThemeMode: (String) -> Unit,
    onRefreshThemePackages: () -> Unit,
    onApplyThemePackage: (String) -> Unit,
    onClearThemePackage: () -> Unit,
    onLogout: () -> Unit,
    onSetChildModuleEnabled: (String, Boolean) -> Unit,
    onDismissError: () -> Unit,
) {
    // Shows a dash instead of a name when no subject is selected.
    val activeProfile = state.selectedSubject?.displayName ?: "—"
    // Its label is shown as the profile's starting screen heading; a null subject is passed
    // through unchanged.
    val profileStage = nativeChildStageForSubject(state.selectedSubject)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Goes straight to onBack without clearing the error, unlike the other action buttons.
        Button(
            onClick = onBack,
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder()
        ) { Spacer(Modifier.width(8.dp)); Text("Назад") }
        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            // Falls back to the first available package when no custom theme is set
            val fallbackThemeId = state.themePackages.firstOrNull()?.id.orEmpty()
            // Keyed on the package list and the applied theme id, so the pending choice is
            // discarded and recomputed whenever either changes. For example, with customThemeId
            // blank and packages [a, b], it starts as "a"; with an empty package list it starts as
            // "" and nothing is selected.
            var selectedThemeId by remember(state.themePackages, state.customThemeId) {
                mutableStateOf(state.customThemeId.ifBlank { fallbackThemeId })
            }
            // Null when the pending id matches no package, for instance when the applied theme id
            // is no longer in the list or the selection was cleared. That disables Apply and shows
            // a placeholder on the picker button.
            val selectedTheme = state.themePackages.firstOrNull { it.id == selectedThemeId }
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Настройки", style = MaterialTheme.typography.headlineSmall)
                Text("Активен профил: $activeProfile")
                Text(
                    "Начален екран · ${profileStage.label}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "Избери кои реални екрани да се показват за този профил.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // A null serverId means no child subject is selected; every module switch is then
                // disabled.
                val activeChildServerId = state.selectedSubject?.serverId
                val nativeModules = nativeModuleCatalogForSubject(state.selectedSubject)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    nativeModules.forEach { module ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "${module.emoji} ${module.title}",
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    module.subtitle,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // The checked value is read from childModulePrefs on each
                            // recomposition, so a toggle only appears to flip after
                            // onSetChildModuleEnabled leads to updated prefs in state.
                            Switch(
                                checked = isNativeModuleEnabled(state.childModulePrefs, activeChildServerId, module.id),
                                onCheckedChange = {
                                    onDismissError()
                                    onSetChildModuleEnabled(module.id, it)
                                },
                                enabled = activeChildServerId != null
                            )
                        }
                    }
                }
                Text("Тема", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // Each pair is a mode option with its Bulgarian label; the highlighted option
                // follows state.themeMode, and a choice is sent through onSetThemeMode.
                ToolChoiceRow(
                    selectedId = state.themeMode,
                    options = listOf(
                        "system" to "Системна",
                        "light" to "Светла",
                        "dark" to "Тъмна"
                    ),
                    onSelected = {
                        onDismissError()
                        onSetThemeMode(it)
                    }
                )
                Text("Skin от Theme Studio", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // Shows the applied skin name, or the default-look label when the name is blank.
                Text(
                    "Активен: ${state.customThemeName.ifBlank { "Стандартен изглед" }}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Box(modifier = Modifier.fillMaxWidth()) {
                    // Remembered without keys, so the open/closed state survives recomposition but
                    // is local to this picker.
                    var themeMenuExpanded by remember { mutableStateOf(false) }
                    // Disabled when no packages are loaded, so the dropdown can never open empty.
                    OutlinedButton(
                        onClick = { themeMenuExpanded = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.themePackages.isNotEmpty(),
                        shape = trackerButtonShape(),
                        colors = trackerOutlinedButtonColors(),
                        border = trackerButtonBorder()
                    ) {
                        // Prefers the pending selection's name; otherwise the text tells whether
                        // there is nothing to pick or nothing picked yet.
                        Text(
                            selectedTheme?.name ?: if (state.themePackages.isEmpty()) "Няма заредени skin-ове" else "Избери skin",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    DropdownMenu(
                        expanded = themeMenuExpanded,
                        onDismissRequest = { themeMenuExpanded = false }
                    ) {
                        // The check mark follows the applied theme (customThemeId), not the
                        // pending selection, so the two can differ until Apply is pressed.
                        state.themePackages.forEach { pack ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        if (pack.id == state.customThemeId) "✓ ${pack.name}" else pack.name,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                },
                                onClick = {
                                    selectedThemeId = pack.id
                                    themeMenuExpanded = false
                                }
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Reloads the package list through the callback; when the new list arrives,
                    // the remember key changes and the pending selection is recomputed.
                    Button(
                        onClick = {
                            onDismissError()
                            onRefreshThemePackages()
                        },
                        modifier = Modifier.weight(1f),
                        shape = trackerButtonShape(),
                        colors = trackerButtonColors(),
                        border = trackerButtonBorder()
                    ) {
                        Text("Обнови", maxLines = 1)
                    }
                    // Only enabled when selectedTheme is non-null. Reassigning the id keeps the
                    // pending value in line with the resolved package before the apply callback is
                    // sent.
                    Button(
                        onClick = {
                            selectedThemeId = selectedTheme?.id.orEmpty()
                            onDismissError()
                            selectedTheme?.let { onApplyThemePackage(it.id) }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = selectedTheme != null,
                        shape = trackerButtonShape(),
                        colors = trackerButtonColors(),
                        border = trackerButtonBorder()
                    ) {
                        Text("Приложи", maxLines = 1)
                    }
                    // Clearing the local id makes selectedTheme null, which disables Apply until a
                    // package is picked again. If the caller then blanks customThemeId, the
                    // remember keys change and the selection falls back to the first package.
                    OutlinedButton(
                        onClick = {
                            onDismissError()
                            selectedThemeId = ""
                            onClearThemePackage()
                        },
                        modifier = Modifier.weight(1f),
                        shape = trackerButtonShape(),
                        colors = trackerOutlinedButtonColors(),
                        border = trackerButtonBorder()
                    ) {
                        Text("Нулирай", maxLines = 1)
                    }
                }
                // Like the other navigation buttons, this clears the error before handing off.
                Button(
                    onClick = {
                        onDismissError()
                        onOpenNotifications()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = trackerButtonShape(),
                    colors = trackerButtonColors(),
                    border = trackerButtonBorder()
                ) { Text("Известия") }
                Button(
                    onClick = {
                        onDismissError()
                        onOpenProfiles()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = trackerButtonShape(),
                    colors = trackerButtonColors(),
                    border = trackerButtonBorder()
                ) { Text("Профили") }
                // The label reflects isSyncing, but the button stays enabled, so pressing it
                // during a sync calls onSyncNow again.
                Button(
                    onClick = { onDismissError(); onSyncNow() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = trackerButtonShape(),
                    colors = trackerButtonColors(),
                    border = trackerButtonBorder()
                ) { Text(if (state.isSyncing) "Синхронизиране…" else "Синхронизирай сега") }
                // Calls onLogout directly, without clearing the error first.
                Button(
                    onClick = onLogout,
                    modifier = Modifier.fillMaxWidth(),
                    shape = trackerButtonShape(),
                    colors = trackerButtonColors(),
                    border = trackerButtonBorder()
                ) { Text("Изход") }
                // Shown only while errorMessage is non-null. It stays until a later action calls
                // onDismissError and the caller clears it in state.
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        // The spacer and footer sit outside the card, at the bottom of the scrolling column.
        Spacer(Modifier.height(8.dp))
        Text("Sample App", style = MaterialTheme.typography.titleMedium)
    }
}
