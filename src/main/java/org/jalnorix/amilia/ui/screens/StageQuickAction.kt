package org.jalnorix.amilia.ui.screens

import androidx.compose.runtime.Immutable
import org.jalnorix.amilia.ui.ScreenMode

// ── Stage UI models ────────────────────────────────────────────

@Immutable
data class StageQuickAction(
    val emoji: String,
    val title: String,
    val subtitle: String,
    val screenMode: ScreenMode,
)
