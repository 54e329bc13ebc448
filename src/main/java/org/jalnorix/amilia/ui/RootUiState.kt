/*
 * Holds one immutable snapshot of what the root UI shows: busy flags, the current screen mode, the
 * chosen subject with its records, gallery, theme and reminder settings, and advice inputs and
 * results. As a data class, a change is made by copy() with the altered fields, leaving earlier
 * snapshots untouched.
 */
package org.jalnorix.amilia.ui

import org.jalnorix.amilia.data.api.GalleryItemDto
import org.jalnorix.amilia.data.auth.ReminderSettings
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.GrowthEntity
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.jalnorix.amilia.data.repo.ThemePackageSummary

/**
 * The defaults describe the state before anything loads: isLoading is true, screenMode is LOGIN,
 * every list is empty, and errorMessage and adviceAnswer are null. Nothing here keeps
 * selectedSubjectId and selectedSubject in step, so whoever builds a copy must set both together.
 */
data class RootUiState(
    val isLoading: Boolean = true,
    val isLoggedIn: Boolean = false,
    val isSyncing: Boolean = false,
    val isAdvising: Boolean = false,
    val isGalleryLoading: Boolean = false,
    val isSaving: Boolean = false,
    val screenMode: ScreenMode = ScreenMode.LOGIN,

    val subjects: List<SubjectEntity> = emptyList(),
    val selectedSubjectId: Long? = null,
    val selectedSubject: SubjectEntity? = null,

    val recentEvents: List<EventEntity> = emptyList(),
    val recentFeedingEvents: List<EventEntity> = emptyList(),
    val recentSleepEvents: List<EventEntity> = emptyList(),
    val openIntervals: List<OpenIntervalEntity> = emptyList(),
    val growthRecords: List<GrowthEntity> = emptyList(),
    val galleryItems: List<GalleryItemDto> = emptyList(),
    val galleryScope: String = "tagged",
    val galleryTaggedCount: Int = 0,
    val galleryCandidateCount: Int = 0,
    val galleryCanTag: Boolean = false,
    val themeMode: String = "system",
    val customThemeId: String = "",
    val customThemeName: String = "",
    val customThemeJson: String = "",
    val themePackages: List<ThemePackageSummary> = emptyList(),
    val reminderSettings: ReminderSettings = ReminderSettings(),
    val childModulePrefs: String = "",

    val adviceConcern: String = "routine",
    val advicePeriodDays: Int = 7,
    val adviceQuestion: String = "",
    val adviceAnswer: String? = null,
    val adviceSources: List<String> = emptyList(),

    val adviceItems: List<String> = emptyList(),
    val errorMessage: String? = null,
)
