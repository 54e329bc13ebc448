package org.jalnorix.amilia.ui.screens

// ── Stage wrapper ──────────────────────────────────────────────

data class StageContextSnapshot(
    val title: String,
    val summary: String,
    val bullets: List<String>,
    val quickQuestions: List<String>,
    val attentionLines: List<String> = emptyList(),
    val promptLines: List<String> = emptyList(),
    val privacyNote: String = ""
)
