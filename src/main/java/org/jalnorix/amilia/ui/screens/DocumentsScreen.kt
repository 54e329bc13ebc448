/*
 * Renders the documents screen for the selected subject, where a header card switches between a
 * form for adding a document and a list of existing document notes. The list comes from
 * state.recentEvents: it keeps note events whose text starts with the "Документ:" prefix or whose
 * source_screen meta is "documents", then deduplicates them. The form keeps its own field state
 * and turns the fields into a multi-line note with buildDocumentNote. It passes that note to
 * onSaveDatedNote with ScreenMode.DOCUMENTS and source "documents". Each listed row can open its
 * linked file through an ACTION_VIEW intent and offers the shared edit and delete actions.
 */
package org.jalnorix.amilia.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.RootUiState
import org.jalnorix.amilia.ui.ScreenMode

@Composable
fun DocumentsScreen(
    state: RootUiState,
    onBack: () -> Unit,
    onSaveDatedNote: (String, String?, ScreenMode, String) -> Unit,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
    onDismissError: () -> Unit,
) {
    // Held with remember in this composition, not in RootUiState, so the screen shows the list
    // again whenever it re-enters composition.
    var showAddForm by remember { mutableStateOf(false) }
    val stage = nativeChildStageForSubject(state.selectedSubject)
    // Recomputed on every recomposition, so a save or delete that changes recentEvents updates the
    // list and the header count without any extra call.
    val docs = documentEvents(state.recentEvents)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Button(
            onClick = onBack,
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
        ) {
            BackButtonLabel()
        }

        // The header count is the size of the whole deduplicated list, even when the list card
        // renders fewer rows. The flag !showAddForm and the two lambdas that set showAddForm to
        // false or true are how the header switches between list and form.
        SharedModuleHeroCard(
            "",
            stage,
            "",
            docs.size.toString(),
            "Списък с качените и описани документи. Не отварям login страница от app-а — показвам файла и статуса тук.",
            !showAddForm,
            { showAddForm = false },
            { showAddForm = true },
        )

        if (showAddForm) {
            DocumentAddCard(
                state = state,
                onDismissError = onDismissError,
            ) { payload, happenedAt, mode, source ->
                showAddForm = false
                // The form closes before the save callback runs, so the list is visible again
                // while saving proceeds, and any failure surfaces only through state.errorMessage
                // below.
                onSaveDatedNote(payload, happenedAt, mode, source)
            }
        } else {
            DocumentListCard(
                documents = docs,
                onUpdateEvent = onUpdateEvent,
                onDeleteEvent = onDeleteEvent,
            )
        }

        // Shown under whichever card is active; the add form clears it through onDismissError
        // before each save attempt.
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(32.dp))
    }
}

@Composable
private fun DocumentListCard(
    documents: List<EventEntity>,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
) {
    TrackerCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Всички документи", style = MaterialTheme.typography.titleLarge)
            if (documents.isEmpty()) {
                Text(
                    "Няма документи за този профил.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
            // At most the first 80 entries render, and they are already in newest-first order, so
            // older documents beyond that are hidden.
            documents.take(80).forEach { doc ->
                DocumentRow(doc, onUpdateEvent, onDeleteEvent)
            }
        }
    }
}

@Composable
private fun DocumentRow(
    event: EventEntity,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
) {
    // The row reads title, subtitle, details and documentUrl from this view. Only the first three
    // details are drawn, each cut to one line.
    val view = childLifeRecordView(event)
    val context = LocalContext.current
    TrackerCard(Modifier.fillMaxWidth(), MaterialTheme.colorScheme.surfaceVariant) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = view.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (view.subtitle.isNotBlank()) {
                Text(
                    text = view.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            view.details.take(3).forEach {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The open button appears only for a non-blank URL. Relative paths are turned into an
            // absolute https address by resolveDocumentUrl before the intent is built.
            if (view.documentUrl.isNotBlank()) {
                OutlinedButton(
                    onClick = {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(resolveDocumentUrl(view.documentUrl))),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = trackerButtonShape(),
                    colors = trackerOutlinedButtonColors(),
                    border = trackerButtonBorder(),
                ) {
                    OpenDocumentLabel()
                }
            }
            // Editing and deleting go through the shared actions with the raw event, not the
            // derived view.
            ChildLifeCanonicalActions(event, onUpdateEvent, onDeleteEvent)
        }
    }
}

// Keeps one entry per title, file name and day; entries created from this screen win over the rest.
private fun documentEvents(events: List<EventEntity>): List<EventEntity> =
    events
        .filter { event ->
            event.eventType == "note" &&
                (
                    event.noteText.orEmpty().startsWith("Документ:") ||
                        metaText(event, "source_screen") == "documents"
                    )
        }
        .sortedWith(compareByDescending<EventEntity> { it.localId.startsWith("cclm:documents:") }.thenByDescending { it.startsAt })
        .distinctBy { event ->
            val payload = event.noteText.orEmpty()
            // The title falls back in order: the title from noteOrMeta, then the first line after
            // the prefix in the note text, then the filename. For example, note "Документ: Card
            // A\nТипКлюч: health" with no title meta gives "card a". distinctBy keeps the first
            // event for each key, so the sort above decides which duplicate survives, and the
            // final sort restores plain newest-first order.
            val title = noteOrMeta(event, "", "title")
                .ifBlank { payload.substringAfter("Документ:", "").lineSequence().firstOrNull()?.trim().orEmpty() }
                .ifBlank { noteOrMeta(event, "", "filename") }
                .trim()
                .lowercase()
            // The filename is part of the key on its own, so two entries with the same title but
            // different files both stay.
            val filename = noteOrMeta(event, "", "filename").trim().lowercase()
            // The first ten characters of startsAt form the day part. For a value that begins with
            // a yyyy-MM-dd date, entries from the same date share a key.
            val day = event.startsAt.take(10)
            // An event with neither a title nor a filename keys on its localId, so it is never
            // merged with another event.
            if (title.isNotBlank() || filename.isNotBlank()) "$title|$filename|$day" else event.localId
        }
        .sortedByDescending { it.startsAt }

/**
 * Trimmed http or https URLs pass through unchanged. Anything else is joined to the fixed base
 * with exactly one slash, because the base loses its trailing slash and the path loses its leading
 * slashes. For example, "/files/a.pdf" and "files/a.pdf" resolve to the same address.
 */
private fun resolveDocumentUrl(url: String): String {
    val clean = url.trim()
    return if (clean.startsWith("http://") || clean.startsWith("https://")) {
        clean
    } else {
        "https://docs.example/fbp/".trimEnd('/') + "/" + clean.trimStart('/')
    }
}

@Composable
private fun DocumentAddCard(
    state: RootUiState,
    onDismissError: () -> Unit,
    onSave: (String, String?, ScreenMode, String) -> Unit,
) {
    // Computed once, when the form enters composition, from the stage's default type. It is not
    // recomputed if selectedSubject changes while the form stays open.
    var docType by remember { mutableStateOf(defaultDocumentTypeForStage(nativeChildStageForSubject(state.selectedSubject))) }
    var title by remember { mutableStateOf("") }
    var issuer by remember { mutableStateOf("") }
    // Starts at "active", the first key of documentStatusOptions, so the status dropdown always
    // holds a listed key at the start.
    var status by remember { mutableStateOf("active") }
    var expiresAt by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Date and time are prefilled with the current moment, and onNow resets both together.
    var date by remember { mutableStateOf(currentDateInput()) }
    var time by remember { mutableStateOf(currentTimeInput()) }

    TrackerCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Добави документ", style = MaterialTheme.typography.titleLarge)

            // A preset always sets the type but fills the title and note only while they are
            // blank, so typed text is not overwritten. The "permission" preset also forces the
            // status to "expires".
            SharedPresetStrip(
                "Бързи типове",
                documentStagePresets(nativeChildStageForSubject(state.selectedSubject)),
                { preset ->
                    docType = preset.key
                    if (title.isBlank()) title = preset.title
                    if (note.isBlank()) note = preset.subtitle
                    if (preset.key == "permission") status = "expires"
                },
            )

            ChoiceDropdownField(
                label = "",
                value = docType,
                options = documentTypeOptions(nativeChildStageForSubject(state.selectedSubject)),
                onValueChange = { docType = it },
                modifier = Modifier.fillMaxWidth(),
            )

            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = { DocumentTitleLabel() },
                singleLine = true,
            )
            OutlinedTextField(
                value = issuer,
                onValueChange = { issuer = it },
                modifier = Modifier.fillMaxWidth(),
                label = { DocumentIssuerLabel() },
                singleLine = true,
            )
            ChoiceDropdownField(
                label = "",
                value = status,
                options = documentStatusOptions(),
                onValueChange = { status = it },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = expiresAt,
                onValueChange = { expiresAt = it },
                modifier = Modifier.fillMaxWidth(),
                label = { DocumentExpiryLabel() },
                singleLine = true,
            )
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                label = { DocumentNoteLabel() },
            )
            DateTimeSection(
                title = "Кога е добавен",
                date = date,
                time = time,
                onDateChange = { date = it },
                onTimeChange = { time = it },
                onNow = {
                    date = currentDateInput()
                    time = currentTimeInput()
                },
            )

            // The button is enabled only when nothing is saving and at least one of title, issuer
            // or note is non-blank after trimming. Type and status always hold a value, so they do
            // not count toward this. The stage is read again at click time when the note is built.
            Button(
                onClick = {
                    onDismissError()
                    onSave(
                        buildDocumentNote(docType, title, issuer, status, expiresAt, note, nativeChildStageForSubject(state.selectedSubject)),
                        dateTimeStringOrNull(date, time),
                        ScreenMode.DOCUMENTS,
                        "documents",
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSaving && (title.trim().isNotBlank() || issuer.trim().isNotBlank() || note.trim().isNotBlank()),
                shape = trackerButtonShape(),
                colors = trackerButtonColors(),
                border = trackerButtonBorder(),
            ) {
                // While saving, the label switches away from the save text, and the button is
                // disabled too.
                Text(if (state.isSaving) "" else "Запази документ")
            }
        }
    }
}

/**
 * SCHOOL and TEEN share "school", and every stage other than those three maps to "health". Each
 * key returned here is present in documentTypeOptions for the same stage.
 */
private fun defaultDocumentTypeForStage(stage: NativeChildStage): String = when (stage) {
    NativeChildStage.KINDERGARTEN -> "kindergarten"
    NativeChildStage.SCHOOL, NativeChildStage.TEEN -> "school"
    else -> "health"
}

/**
 * Returns key-to-label pairs for the type dropdown and for label lookups in buildDocumentNote.
 */
private fun documentTypeOptions(stage: NativeChildStage): List<Pair<String, String>> {
    val common = listOf(
        "health" to "Здравен документ",
        "" to "Личен / административен",
        "photo" to "Снимка / копие",
        "permission" to "Декларация / разрешение",
        "other" to "",
    )
    // Stage-specific types go before the common ones so they top the dropdown. Stages without a
    // branch return only the common list through the early return.
    val stageSpecific = when (stage) {
        NativeChildStage.KINDERGARTEN -> listOf(
            "kindergarten" to "Детска градина",
            "immunization" to "",
        )
        NativeChildStage.SCHOOL, NativeChildStage.TEEN -> listOf(
            "school" to "",
            "course" to "Курс / спорт",
        )
        else -> return common
    }
    return stageSpecific + common
}

/**
 * These keys are written into the note after "СтатусКлюч:" and the labels after "Статус:".
 */
private fun documentStatusOptions(): List<Pair<String, String>> = listOf(
    "active" to "",
    "expires" to "Има срок",
    "missing" to "Липсва / трябва",
    "archived" to "",
)

/**
 * Builds the note one line per entry, joined with newlines. The optional issuer and expiry lines
 * are added as bare text. For example, type "health", title " X ", blank issuer, status "active",
 * blank expiry and note "n" give "Документ: X", "ТипКлюч: health", the health label, "СтатусКлюч:
 * active", the status line and "Бележка: n".
 */
private fun buildDocumentNote(
    docType: String,
    title: String,
    issuer: String,
    status: String,
    expiresAt: String,
    note: String,
    stage: NativeChildStage,
): String {
    // A blank title falls back to the display label of the chosen type.
    val label = title.trim().ifBlank {
        documentTypeOptions(stage).firstOrNull { it.first == docType }?.second ?: ""
    }
    return buildList {
        // This first line carries the prefix that documentEvents filters on, and its text serves
        // as the title fallback when the list deduplicates entries.
        add("Документ: $label")
        add("ТипКлюч: $docType")
        add(documentTypeOptions(stage).firstOrNull { it.first == docType }?.second ?: "")
        issuer.trim().takeIf { it.isNotBlank() }?.let { add(it) }
        add("СтатусКлюч: $status")
        add("Статус: ${documentStatusOptions().firstOrNull { it.first == status }?.second ?: ""}")
        expiresAt.trim().takeIf { it.isNotBlank() }?.let { add(it) }
        note.trim().takeIf { it.isNotBlank() }?.let { add("Бележка: $it") }
    }.joinToString("\n")
}
