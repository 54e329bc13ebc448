/*
 * Holds the app's single UI state and turns user actions into repository calls, writing each
 * result back into that state. Init ensures a device id, then collects the auth flow through
 * AuthSnapshotCollector. observeSubjectStreams combines the subject-related flows into
 * SubjectSnapshotCollector. Most actions follow the same path: read selectedSubjectId and return
 * silently when it is null, launch in viewModelScope, call a repository method returning a Result,
 * then copy success data or an error message into the state. Screen changes pass through
 * normalizeScreenMode. Helper classes such as FeedingReminderIntervalUpdate and both collectors
 * receive the view model itself.
 */
package org.jalnorix.amilia.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.GrowthEntity
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.jalnorix.amilia.data.repo.AppContainer
import org.jalnorix.amilia.notifications.ChildReminderScheduler
import org.jalnorix.amilia.ui.screens.buildStageKeshContextPrompt
import org.jalnorix.amilia.ui.screens.nativeChildStageForSubject

/**
 * Every update copies the current value of _uiState, so fields not named in a copy keep their
 * previous values. Updates made inside launched coroutines read _uiState.value when they run, not
 * when the action was called, so they also keep changes made in between.
 */
class RootViewModel(
    internal val container: AppContainer
) : ViewModel() {
    internal val repository = container.repository
    /**
     * Writable backing state. It is internal, so any code in the same module can write it; uiState
     * exposes it read-only.
     */
    internal val _uiState = MutableStateFlow(RootUiState())
    val uiState: StateFlow<RootUiState> = _uiState.asStateFlow()
    internal var lastBootstrapToken: String = ""

    /**
     * Holds the one live subject-stream collection. observeSubjectStreams cancels it before
     * starting a new one.
     */
    private var selectedSubjectJob: Job? = null
    internal var bootstrapJob: Job? = null
    /**
     * Stays within 1..30 through setAdvicePeriodDays and is mirrored into
     * uiState.advicePeriodDays. The no-argument requestAdvice reads this field, not the state.
     */
    internal var advicePeriodDays = 7
    /**
     * Raw question text used by the no-argument requestAdvice and mirrored into
     * uiState.adviceQuestion.
     */
    internal var adviceQuestion = ""
    internal var lastAutoSelectedSubjectId: Long? = null
    /**
     * Starting at 0 means the first foreground sync always passes the two-minute throttle, because
     * now minus 0 is far above 120000.
     */
    internal var lastForegroundSyncEpochMs = 0L

    /**
     * Both calls run in order in one coroutine, so ensureDeviceId finishes before the auth flow is
     * collected. collect then suspends for as long as the scope lives.
     */
    init {
        viewModelScope.launch {
            repository.ensureDeviceId()
            repository.authFlow.collect(AuthSnapshotCollector(this@RootViewModel))
        }
    }

    fun login(email: String, password: String) {
        viewModelScope.launch {
            // Setting isLoading clears any earlier error. Both outcomes reset isLoading. Success
            // does not change screenMode here.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            repository.login(email, password)
                .onSuccess { _uiState.value = _uiState.value.copy(isLoading = false) }
                .onFailure { _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = it.message ?: "Login failed") }
        }
    }

    fun logout() {
        viewModelScope.launch {
            repository.logout()
            // Builds a fresh RootUiState, so subject, event, advice, gallery and sync fields go
            // back to their defaults. Theme, theme packages, reminder settings and module prefs
            // are carried over. This runs only after repository.logout has returned.
            _uiState.value = RootUiState(
                isLoading = false,
                screenMode = ScreenMode.LOGIN,
                themeMode = _uiState.value.themeMode,
                customThemeId = _uiState.value.customThemeId,
                customThemeName = _uiState.value.customThemeName,
                customThemeJson = _uiState.value.customThemeJson,
                themePackages = _uiState.value.themePackages,
                reminderSettings = _uiState.value.reminderSettings,
                childModulePrefs = _uiState.value.childModulePrefs,
            )
        }
    }

    fun selectSubject(subjectId: Long) {
        viewModelScope.launch {
            repository.selectSubject(subjectId)
                .onSuccess {
                    // The selection reaches the state only after the repository accepts it. The
                    // screen is set to HOME directly, without normalizeScreenMode.
                    _uiState.value = _uiState.value.copy(selectedSubjectId = subjectId, screenMode = ScreenMode.HOME)
                }
                .onFailure { _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Subject selection failed") }
        }
    }

    fun openScreen(mode: ScreenMode) {
        // Example: openScreen(GALLERY) while logged in with no subject resolves to SUBJECT_PICKER,
        // so the GALLERY check below fails and loadGallery is not called.
        val resolvedMode = normalizeScreenMode(mode, _uiState.value.isLoggedIn, _uiState.value.selectedSubjectId)
        _uiState.value = _uiState.value.copy(screenMode = resolvedMode)
        // Only CONTACTS, EXPENSES, DOCUMENTS and CLOTHES map to a module; other screens return
        // early inside the helper.
        refreshChildLifeMobileModuleForScreen(resolvedMode)
        if (resolvedMode == ScreenMode.GALLERY) loadGallery()
        // Theme packages are fetched on a SETTINGS visit only while the list is empty, so an empty
        // result is fetched again on each later visit.
        if (resolvedMode == ScreenMode.SETTINGS && _uiState.value.themePackages.isEmpty()) refreshThemePackages()
    }

    fun navigateBack() {
        // Any screen not listed falls back to HOME. Example: back from SUBJECT_PICKER with no
        // subject targets LOGIN, but normalization below turns that into SUBJECT_PICKER while the
        // user is logged in.
        val target = when (_uiState.value.screenMode) {
            ScreenMode.SUBJECT_PICKER -> if (_uiState.value.selectedSubjectId != null) ScreenMode.HOME else ScreenMode.LOGIN
            ScreenMode.HOME -> ScreenMode.SUBJECT_PICKER
            ScreenMode.LOGIN -> ScreenMode.LOGIN
            ScreenMode.NOTIFICATIONS -> ScreenMode.SETTINGS
            ScreenMode.GALLERY -> ScreenMode.HOME
            else -> ScreenMode.HOME
        }
        _uiState.value = _uiState.value.copy(screenMode = normalizeScreenMode(target, _uiState.value.isLoggedIn, _uiState.value.selectedSubjectId))
    }

    fun stopActiveInterval(eventType: String) {
        // Any other eventType does nothing. stopSleep is called with null endedAt and note here.
        when (eventType) {
            "sleep" -> stopSleep()
            "walk" -> stopWalk()
            "play" -> stopPlay()
            "pumping" -> stopPumping()
        }
    }

    fun setThemeMode(themeMode: String) {
        viewModelScope.launch {
            storeThemeMode(themeMode)
        }
    }

    fun refreshThemePackages() {
        viewModelScope.launch {
            // Success also clears errorMessage, so a successful reload hides an earlier error.
            repository.listThemePackages()
                .onSuccess { packages -> _uiState.value = _uiState.value.copy(themePackages = packages, errorMessage = null) }
                .onFailure { _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно зареждане на теми") }
        }
    }

    fun applyThemePackage(id: String) {
        // Looks the id up only in the already loaded list. An unknown id returns without launching
        // anything or setting an error.
        val pkg = _uiState.value.themePackages.firstOrNull { it.id == id } ?: return
        viewModelScope.launch {
            repository.applyThemePackage(pkg)
                .onSuccess {
                    // Only the id and name are written to the state; customThemeJson is not
                    // updated here.
                    _uiState.value = _uiState.value.copy(customThemeId = pkg.id, customThemeName = pkg.name, errorMessage = null)
                }
                .onFailure { _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно прилагане на тема") }
        }
    }

    fun clearThemePackage() {
        viewModelScope.launch {
            repository.clearThemePackage()
                .onSuccess {
                    // Clearing sets the theme id, name and JSON to empty strings in the state.
                    _uiState.value = _uiState.value.copy(customThemeId = "", customThemeName = "", customThemeJson = "", errorMessage = null)
                }
                .onFailure { _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно изчистване на тема") }
        }
    }

    fun setFeedingReminderEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // Runs in order: store the flag, mirror it into reminderSettings, then refresh the
            // reminder scheduler. The other reminder toggles below follow the same order.
            repository.authStore.setFeedingReminderEnabled(enabled)
            _uiState.value = _uiState.value.copy(reminderSettings = _uiState.value.reminderSettings.copy(feedingEnabled = enabled))
            ChildReminderScheduler.refreshNow(container.appContext)
        }
    }

    fun setFeedingReminderIntervalHours(hours: Int) {
        viewModelScope.launch {
            // Feeding interval updates go through FeedingReminderIntervalUpdate, which receives
            // this view model; sleep interval updates call storeSleepReminderIntervalHours
            // instead.
            FeedingReminderIntervalUpdate(hours, this@RootViewModel).run()
        }
    }

    fun setSleepReminderEnabled(enabled: Boolean) {
        viewModelScope.launch {
            repository.authStore.setSleepReminderEnabled(enabled)
            _uiState.value = _uiState.value.copy(reminderSettings = _uiState.value.reminderSettings.copy(sleepEnabled = enabled))
            ChildReminderScheduler.refreshNow(container.appContext)
        }
    }

    fun setSleepReminderIntervalHours(hours: Int) {
        viewModelScope.launch {
            storeSleepReminderIntervalHours(hours)
        }
    }

    fun setMonthlyAnniversaryReminderEnabled(enabled: Boolean) {
        viewModelScope.launch {
            repository.authStore.setMonthlyAnniversaryReminderEnabled(enabled)
            _uiState.value = _uiState.value.copy(reminderSettings = _uiState.value.reminderSettings.copy(monthlyAnniversaryEnabled = enabled))
            ChildReminderScheduler.refreshNow(container.appContext)
        }
    }


    fun setChildModuleEnabled(moduleId: String, enabled: Boolean) {
        // Module prefs are stored per subject, so with no selection nothing is stored.
        // childModulePrefs in the state is not changed here.
        val subjectId = _uiState.value.selectedSubjectId ?: return
        viewModelScope.launch {
            repository.authStore.setChildModuleEnabled(subjectId, moduleId, enabled)
        }
    }

    fun setAdviceConcern(concern: String) {
        // Changing the concern drops the current answer, sources and items. This keeps an old
        // answer from staying on screen after its inputs change. The period and question setters
        // do the same.
        _uiState.value = _uiState.value.copy(adviceConcern = concern, adviceAnswer = null, adviceSources = emptyList(), adviceItems = emptyList())
    }

    fun setAdvicePeriodDays(days: Int) {
        // Example: 0 becomes 1 and 45 becomes 30.
        advicePeriodDays = days.coerceIn(1, 30)
        _uiState.value = _uiState.value.copy(advicePeriodDays = advicePeriodDays, adviceAnswer = null, adviceSources = emptyList(), adviceItems = emptyList())
    }

    fun setAdviceQuestion(question: String) {
        adviceQuestion = question
        _uiState.value = _uiState.value.copy(adviceQuestion = adviceQuestion, adviceAnswer = null, adviceSources = emptyList(), adviceItems = emptyList())
    }

    fun quickAdvice(question: String) {
        // The question is stored first, so requestAdvice reads it together with the stored
        // advicePeriodDays.
        setAdviceQuestion(question)
        requestAdvice()
    }

    fun requestAdvice() {
        // Passes the stored fields, not the overload's defaults of 7 and an empty string.
        requestAdvice(advicePeriodDays, adviceQuestion)
    }

    /**
     * This overload does not write periodDays or question back into the state. The stage context
     * is built right away from the current state, before the coroutine starts.
     */
    fun requestAdvice(periodDays: Int = 7, question: String = "") {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        val concern = _uiState.value.adviceConcern
        val stageKeshContext = buildStageKeshContextPrompt(
            stage = nativeChildStageForSubject(_uiState.value.selectedSubject),
            subject = _uiState.value.selectedSubject,
            events = _uiState.value.recentEvents,
            openIntervals = _uiState.value.openIntervals,
            growth = _uiState.value.growthRecords,
            periodDays = periodDays,
        )
        // Example: question "  why? " with context "X" gives "why?\n\nX". A blank question leaves
        // only the context, and if both are blank the result is an empty string.
        val mergedQuestion = listOf(question.trim(), stageKeshContext).filter { it.isNotBlank() }.joinToString("\n\n")
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isAdvising = true, errorMessage = null)
            // On success the result is read as a triple: answer, sources, then items.
            repository.requestAdvice(subjectId, concern, periodDays, mergedQuestion)
                .onSuccess { result ->
                    _uiState.value = _uiState.value.copy(
                        isAdvising = false,
                        adviceAnswer = result.first,
                        adviceSources = result.second,
                        adviceItems = result.third,
                    )
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(isAdvising = false, errorMessage = it.message ?: "Неуспешен съвет от Кеш")
                }
        }
    }

    fun saveFeeding(subtype: String, amount: String, unit: String, note: String, startsAt: String? = null) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        // Example: " 12,5 " becomes 12.5. Empty or unparsable text becomes null, and the feeding
        // is still enqueued with a null amount.
        val amountValue = amount.trim().replace(',', '.').toDoubleOrNull()
        viewModelScope.launch {
            // Success returns to HOME. Failure leaves the screen as it is and only sets the error.
            repository.enqueueFeeding(subjectId, subtype, amountValue, unit, note, startsAt)
                .onSuccess { _uiState.value = _uiState.value.copy(screenMode = ScreenMode.HOME) }
                .onFailure {
                    _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно записване")
                }
        }
    }

    fun startSleep(note: String, startsAt: String? = null) {
        // The start and stop helpers for sleep, walk, play and pumping differ only in this event
        // type string. These strings must match the ones stopActiveInterval switches on.
        startInterval(eventType = "sleep", note = note, startsAt = startsAt)
    }

    /**
     * Only the sleep stop takes a note. The walk, play and pumping stops pass none.
     */
    fun stopSleep(endedAt: String? = null, note: String? = null) {
        stopInterval(eventType = "sleep", endedAt = endedAt, note = note)
    }

    fun startWalk(note: String, startsAt: String? = null) {
        startInterval(eventType = "walk", note = note, startsAt = startsAt)
    }

    fun stopWalk(endedAt: String? = null) {
        stopInterval(eventType = "walk", endedAt = endedAt)
    }

    fun startPlay(note: String, startsAt: String? = null) {
        startInterval(eventType = "play", note = note, startsAt = startsAt)
    }

    fun stopPlay(endedAt: String? = null) {
        stopInterval(eventType = "play", endedAt = endedAt)
    }

    fun startPumping(note: String, startsAt: String? = null) {
        startInterval(eventType = "pumping", note = note, startsAt = startsAt)
    }

    fun stopPumping(endedAt: String? = null) {
        stopInterval(eventType = "pumping", endedAt = endedAt)
    }

    fun saveCare(subtype: String, note: String, startsAt: String? = null) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        viewModelScope.launch {
            repository.enqueueCare(subjectId, subtype, note, startsAt)
                .onSuccess { _uiState.value = _uiState.value.copy(screenMode = ScreenMode.HOME) }
                .onFailure { _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно записване") }
        }
    }

    fun saveHealth(subtype: String, note: String, startsAt: String? = null) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        viewModelScope.launch {
            repository.enqueueHealth(subjectId, subtype, note, startsAt)
                .onSuccess { _uiState.value = _uiState.value.copy(screenMode = ScreenMode.HOME) }
                .onFailure { _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно записване") }
        }
    }

    /**
     * Enqueues a single pumping record through enqueuePumping, unlike startPumping, which opens an
     * interval. The amount is parsed the same way as in saveFeeding.
     */
    fun savePump(amountMl: String, note: String, startsAt: String? = null) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        val amount = amountMl.trim().replace(',', '.').toDoubleOrNull()
        viewModelScope.launch {
            repository.enqueuePumping(subjectId, amount, note, startsAt)
                .onSuccess { _uiState.value = _uiState.value.copy(screenMode = ScreenMode.HOME) }
                .onFailure { _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно записване") }
        }
    }

    fun saveGrowth(weightKg: String, heightCm: String, headCm: String, note: String, measuredAt: String? = null) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        // Each measurement is parsed on its own, so any of them can be null, for example a
        // weight-only entry.
        val weight = weightKg.trim().replace(',', '.').toDoubleOrNull()
        val height = heightCm.trim().replace(',', '.').toDoubleOrNull()
        val head = headCm.trim().replace(',', '.').toDoubleOrNull()
        viewModelScope.launch {
            repository.enqueueGrowth(subjectId, weight, height, head, note, measuredAt)
                .onSuccess { _uiState.value = _uiState.value.copy(screenMode = ScreenMode.HOME) }
                .onFailure { _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно записване") }
        }
    }

    fun saveNote(note: String) {
        // The source "timeline" maps to no module, so this note goes through enqueueNote and
        // returns to TIMELINE.
        saveDatedNote(note = note, startsAt = null, returnMode = ScreenMode.TIMELINE, sourceScreen = "timeline")
    }

    fun saveDatedNote(note: String, startsAt: String?, returnMode: ScreenMode, sourceScreen: String) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        // A second save while one is in progress is ignored without an error.
        if (_uiState.value.isSaving) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
            // The source is lowercased first: "Expenses" goes to saveChildLifeMobileNote with
            // module "expenses", and any unmapped source uses enqueueNote with that source.
            val result = childLifeMobileModuleForSource(sourceScreen)?.let { moduleId ->
                repository.saveChildLifeMobileNote(subjectId, note, startsAt, moduleId)
            } ?: repository.enqueueNote(subjectId, note, startsAt, sourceScreen)
            result
                .onSuccess {
                    _uiState.value = _uiState.value.copy(isSaving = false, screenMode = returnMode, errorMessage = null)
                    // Refreshes the module behind the screen being returned to, if that screen has
                    // one.
                    refreshChildLifeMobileModuleForScreen(returnMode)
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(isSaving = false, errorMessage = it.message ?: "Неуспешно записване")
                }
        }
    }

    fun updateEvent(event: EventEntity, subtype: String, amount: String, unit: String, note: String, startsAt: String, endsAt: String?) {
        viewModelScope.launch {
            // enqueueEventUpdate takes amount and unit before subtype, an order unlike this
            // method's parameters.
            enqueueEventUpdate(event, amount, unit, subtype, note, startsAt, endsAt)
        }
    }

    fun deleteEvent(event: EventEntity) {
        viewModelScope.launch {
            repository.enqueueDeleteEvent(event)
                .onSuccess {
                    _uiState.value = _uiState.value.copy(errorMessage = null)
                    // A module refresh follows only for events whose localId marks a module
                    // record.
                    refreshChildLifeMobileModuleForEvent(event)
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно изтриване")
                }
        }
    }

    /**
     * Matching ignores case.
     */
    private fun childLifeMobileModuleForSource(source: String): String? = when (source.lowercase()) {
        "contacts" -> "contacts"
        "expenses" -> "expenses"
        "documents" -> "documents"
        "clothes" -> "clothes"
        else -> null
    }

    private fun childLifeMobileModuleForScreen(screen: ScreenMode): String? = when (screen) {
        ScreenMode.CONTACTS -> "contacts"
        ScreenMode.EXPENSES -> "expenses"
        ScreenMode.DOCUMENTS -> "documents"
        ScreenMode.CLOTHES -> "clothes"
        else -> null
    }

    /**
     * Example: "cclm:expenses:42" splits into cclm, expenses, 42 and yields "expenses".
     * "cclm:other" and ids without the prefix yield null.
     */
    private fun childLifeMobileModuleForEvent(event: EventEntity): String? {
        val localId = event.localId
        if (!localId.startsWith("cclm:")) return null
        return localId.split(':').getOrNull(1)?.takeIf { it in setOf("contacts", "expenses", "documents", "clothes") }
    }

    private fun refreshChildLifeMobileModuleForScreen(screen: ScreenMode) {
        // Returns early with no subject or on a screen without a module. Success clears
        // errorMessage, which can hide an unrelated earlier error.
        val subjectId = _uiState.value.selectedSubjectId ?: return
        val moduleId = childLifeMobileModuleForScreen(screen) ?: return
        viewModelScope.launch {
            repository.refreshChildLifeMobileModule(subjectId, moduleId)
                .onSuccess {
                    _uiState.value = _uiState.value.copy(errorMessage = null)
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно зареждане")
                }
        }
    }

    internal fun refreshChildLifeMobileModuleForEvent(event: EventEntity) {
        val moduleId = childLifeMobileModuleForEvent(event) ?: return
        // Uses the event's own subjectId, not the current selection. The Result is ignored, so a
        // failed refresh sets no error.
        viewModelScope.launch { repository.refreshChildLifeMobileModule(event.subjectId, moduleId) }
    }

    fun loadGallery(scope: String? = null) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        // An explicit "candidates" or "tagged" wins. Otherwise the current scope is kept if it is
        // "candidates", else "tagged" is used. Example: loadGallery(null) while in candidates
        // stays in candidates, and loadGallery("all") while in tagged stays in tagged.
        val nextScope = when {
            scope == "candidates" -> "candidates"
            scope == "tagged" -> "tagged"
            _uiState.value.galleryScope == "candidates" -> "candidates"
            else -> "tagged"
        }
        viewModelScope.launch {
            // The requested scope is shown at once. The success branch then replaces it with
            // result.scope, which is what the state keeps.
            _uiState.value = _uiState.value.copy(isGalleryLoading = true, galleryScope = nextScope, errorMessage = null)
            repository.loadGallery(subjectId, nextScope)
                .onSuccess { result ->
                    _uiState.value = _uiState.value.copy(
                        isGalleryLoading = false,
                        galleryItems = result.items,
                        galleryScope = result.scope,
                        galleryTaggedCount = result.taggedCount,
                        galleryCandidateCount = result.candidateCount,
                        galleryCanTag = result.canTag,
                    )
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(isGalleryLoading = false, errorMessage = it.message ?: "Неуспешно зареждане на галерия")
                }
        }
    }

    fun setGalleryScope(scope: String) {
        loadGallery(if (scope == "candidates") "candidates" else "tagged")
    }

    fun tagGalleryItem(relPath: String) {
        // A blank path returns before any loading flag is set.
        val subjectId = _uiState.value.selectedSubjectId ?: return
        if (relPath.isBlank()) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isGalleryLoading = true, errorMessage = null)
            // Success reloads candidates, where the loadGallery call sets and clears
            // isGalleryLoading again. Failure clears the flag here.
            repository.tagGalleryImage(subjectId, relPath)
                .onSuccess { loadGallery("candidates") }
                .onFailure { _uiState.value = _uiState.value.copy(isGalleryLoading = false, errorMessage = it.message ?: "Неуспешно тагване") }
        }
    }

    fun untagGalleryItem(relPath: String) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        if (relPath.isBlank()) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isGalleryLoading = true, errorMessage = null)
            // Success reloads the tagged scope.
            repository.untagGalleryImage(subjectId, relPath)
                .onSuccess { loadGallery("tagged") }
                .onFailure { _uiState.value = _uiState.value.copy(isGalleryLoading = false, errorMessage = it.message ?: "Неуспешно махане на таг") }
        }
    }

    fun uploadGalleryUri(uri: Uri) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isGalleryLoading = true, errorMessage = null)
            // After an upload the tagged scope is reloaded. The bitmap upload below does the same.
            repository.uploadGalleryImage(subjectId, uri)
                .onSuccess { loadGallery("tagged") }
                .onFailure { _uiState.value = _uiState.value.copy(isGalleryLoading = false, errorMessage = it.message ?: "Неуспешно качване") }
        }
    }

    fun uploadGalleryBitmap(bitmap: Bitmap) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isGalleryLoading = true, errorMessage = null)
            repository.uploadGalleryBitmap(subjectId, bitmap)
                .onSuccess { loadGallery("tagged") }
                .onFailure { _uiState.value = _uiState.value.copy(isGalleryLoading = false, errorMessage = it.message ?: "Неуспешно качване") }
        }
    }

    /** Forced sync; only skipped while another sync is running. */
    fun syncNow() {
        // force skips the login, subject and loading checks, but a sync already in progress still
        // makes this call return.
        syncNowInternal(force = true)
    }

    /** Throttled to one sync per two minutes, and only with a logged-in user and selected subject. */
    fun syncNowFromForeground() {
        val snapshot = _uiState.value
        if (!snapshot.isLoggedIn || snapshot.selectedSubjectId == null || snapshot.isLoading || snapshot.isSyncing) return
        val now = System.currentTimeMillis()
        // Example: a call at 1,000,000 ms stores that time. A call at 1,100,000 is under 120,000
        // ms later and returns, while one at 1,120,000 proceeds. The time is stored before the
        // sync runs, so a failed sync still blocks the next two minutes.
        if (now - lastForegroundSyncEpochMs < 120_000L) return
        lastForegroundSyncEpochMs = now
        syncNowInternal(force = false)
    }

    private fun syncNowInternal(force: Boolean) {
        // isSyncing is set only inside the launched coroutine and is reset on both outcomes.
        if (_uiState.value.isSyncing) return
        if (!force && (_uiState.value.isLoading || !_uiState.value.isLoggedIn || _uiState.value.selectedSubjectId == null)) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSyncing = true)
            repository.syncNow()
                .onSuccess { _uiState.value = _uiState.value.copy(isSyncing = false) }
                .onFailure { _uiState.value = _uiState.value.copy(isSyncing = false, errorMessage = it.message ?: "Sync failed") }
        }
    }

    /** Clears only the error message. */
    fun clearTransientError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * Success returns to HOME. Failure sets only the error message.
     */
    private fun startInterval(eventType: String, note: String, startsAt: String?) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        viewModelScope.launch {
            repository.enqueueStartInterval(subjectId, eventType, note, startsAt)
                .onSuccess { _uiState.value = _uiState.value.copy(screenMode = ScreenMode.HOME) }
                .onFailure { _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно стартиране") }
        }
    }

    private fun stopInterval(eventType: String, endedAt: String?, note: String? = null) {
        val subjectId = _uiState.value.selectedSubjectId ?: return
        viewModelScope.launch {
            repository.enqueueCloseInterval(subjectId, eventType, endedAt, note)
                .onSuccess { _uiState.value = _uiState.value.copy(screenMode = ScreenMode.HOME) }
                .onFailure { _uiState.value = _uiState.value.copy(errorMessage = it.message ?: "Неуспешно спиране") }
        }
    }

    internal suspend fun observeSubjectStreams(selectedSubjectId: Long?) {
        // The previous collection is cancelled first, so the streams of an earlier selection stop
        // writing state before the new ones start.
        selectedSubjectJob?.cancel()
        selectedSubjectJob = viewModelScope.launch {
            // The seven-flow combine uses the array overload, so the values come back untyped. The
            // casts in SubjectSnapshotFlow depend on this exact argument order, and reordering the flows breaks
            // them at runtime. With no selection the flowOf fallbacks still let combine emit, so
            // the subject list keeps updating.
            SubjectSnapshotFlow(arrayOf(
                repository.observeSubjects(),
                selectedSubjectId?.let { repository.observeSubject(it) } ?: flowOf(null),
                selectedSubjectId?.let { repository.observeRecentEvents(it) } ?: flowOf(emptyList<EventEntity>()),
                selectedSubjectId?.let { repository.observeRecentEventsByType(it, "feeding", 360) } ?: flowOf(emptyList<EventEntity>()),
                selectedSubjectId?.let { repository.observeRecentEventsByType(it, "sleep", 260) } ?: flowOf(emptyList<EventEntity>()),
                selectedSubjectId?.let { repository.observeOpenIntervals(it) } ?: flowOf(emptyList<OpenIntervalEntity>()),
                selectedSubjectId?.let { repository.observeGrowth(it) } ?: flowOf(emptyList<GrowthEntity>()),
            )).collect(SubjectSnapshotCollector(this@RootViewModel))
        }
    }

    // Falls back to the subject picker whenever no usable subject is selected; known-false flags force it too.
    internal fun normalizeScreenMode(
        current: ScreenMode,
        isLoggedIn: Boolean,
        selectedSubjectId: Long?,
        hasAccessibleSubjects: Boolean? = null,
        selectedSubjectExists: Boolean? = null,
    ): ScreenMode = when {
        // Order matters: logout wins over everything, and an explicit SUBJECT_PICKER is kept even
        // with a valid selection. A null flag means unknown and never forces the picker. Example:
        // HOME, logged in, subject 5, selectedSubjectExists false gives SUBJECT_PICKER.
        !isLoggedIn -> ScreenMode.LOGIN
        current == ScreenMode.SUBJECT_PICKER -> ScreenMode.SUBJECT_PICKER
        hasAccessibleSubjects == false -> ScreenMode.SUBJECT_PICKER
        selectedSubjectId == null -> ScreenMode.SUBJECT_PICKER
        selectedSubjectExists == false -> ScreenMode.SUBJECT_PICKER
        // LOGIN while logged in with a selected subject becomes HOME.
        current == ScreenMode.LOGIN -> ScreenMode.HOME
        else -> current
    }

    /**
     * Field order matches the order of the flow array in observeSubjectStreams.
     */
    internal data class SubjectSnapshot(
        val subjects: List<SubjectEntity>,
        val subject: SubjectEntity?,
        val events: List<EventEntity>,
        val feedingEvents: List<EventEntity>,
        val sleepEvents: List<EventEntity>,
        val openIntervals: List<OpenIntervalEntity>,
        val growth: List<GrowthEntity>,
    )
}
