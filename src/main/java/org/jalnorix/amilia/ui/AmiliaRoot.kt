/*
 * Renders the app's top-level composable, which shows one screen chosen by the current ScreenMode
 * in RootUiState and hands that screen the callbacks it needs. State comes down as one RootUiState
 * object, and user actions go back up through lambdas. This code keeps no navigation state of its
 * own: the visible screen changes only when the caller updates state.screenMode. A system back
 * press clears any error, then asks the caller to navigate back. The background is either a
 * gradient from the current style or the Material background colour.
 */
package org.jalnorix.amilia.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.ui.screens.ActivityScreen
import org.jalnorix.amilia.ui.screens.ChildLifeInsightsScreen
import org.jalnorix.amilia.ui.screens.ClothesScreen
import org.jalnorix.amilia.ui.screens.ContactsScreen
import org.jalnorix.amilia.ui.screens.DiaperScreen
import org.jalnorix.amilia.ui.screens.DocumentsScreen
import org.jalnorix.amilia.ui.screens.ExpensesScreen
import org.jalnorix.amilia.ui.screens.FeedingScreen
import org.jalnorix.amilia.ui.screens.GalleryScreen
import org.jalnorix.amilia.ui.screens.GrowthScreen
import org.jalnorix.amilia.ui.screens.HealthScreen
import org.jalnorix.amilia.ui.screens.HomeScreen
import org.jalnorix.amilia.ui.screens.KeshScreen
import org.jalnorix.amilia.ui.screens.KindergartenScreen
import org.jalnorix.amilia.ui.screens.LoginScreen
import org.jalnorix.amilia.ui.screens.NotificationsScreen
import org.jalnorix.amilia.ui.screens.PlacesScreen
import org.jalnorix.amilia.ui.screens.PlayScreen
import org.jalnorix.amilia.ui.screens.PumpingScreen
import org.jalnorix.amilia.ui.screens.SchoolScreen
import org.jalnorix.amilia.ui.screens.SettingsScreen
import org.jalnorix.amilia.ui.screens.SleepScreen
import org.jalnorix.amilia.ui.screens.SubjectPickerScreen
import org.jalnorix.amilia.ui.screens.TimelineScreen
import org.jalnorix.amilia.ui.screens.ToddlerDayScreen
import org.jalnorix.amilia.ui.screens.WalkScreen
import org.jalnorix.amilia.ui.theme.childTrackerLinearGradient
import org.jalnorix.amilia.ui.theme.LocalChildTrackerStyle

/**
 * Every parameter except state is a callback that is either forwarded unchanged or wrapped for a
 * particular screen. Several callbacks go to more than one screen: onSaveDatedNote, onUpdateEvent
 * and onDeleteEvent each reach several screens. Changing one of their signatures therefore touches
 * every screen that receives it.
 */
@Composable
fun AmiliaRoot(
    state: RootUiState,
    onLogin: (String, String) -> Unit,
    onLogout: () -> Unit,
    onSelectSubject: (Long) -> Unit,
    onOpenScreen: (ScreenMode) -> Unit,
    onUploadGalleryUri: (Uri) -> Unit,
    onUploadGalleryBitmap: (Bitmap) -> Unit,
    onRefreshGallery: () -> Unit,
    onSetGalleryScope: (String) -> Unit,
    onTagGalleryItem: (String) -> Unit,
    onUntagGalleryItem: (String) -> Unit,
    onNavigateBack: () -> Unit,
    onSetThemeMode: (String) -> Unit,
    onRefreshThemePackages: () -> Unit,
    onApplyThemePackage: (String) -> Unit,
    onClearThemePackage: () -> Unit,
    onSetFeedingReminderEnabled: (Boolean) -> Unit,
    onSetFeedingReminderIntervalHours: (Int) -> Unit,
    onSetSleepReminderEnabled: (Boolean) -> Unit,
    onSetSleepReminderIntervalHours: (Int) -> Unit,
    onSetMonthlyAnniversaryReminderEnabled: (Boolean) -> Unit,
    onSetChildModuleEnabled: (String, Boolean) -> Unit,
    onSetAdviceConcern: (String) -> Unit,
    onSetAdvicePeriodDays: (Int) -> Unit,
    onSetAdviceQuestion: (String) -> Unit,
    onRequestAdvice: () -> Unit,
    onQuickAdvice: (String) -> Unit,
    onSaveFeeding: (String, String, String, String, String) -> Unit,
    onStartSleep: (String, String?) -> Unit,
    onStopSleep: (String?, String?) -> Unit,
    onStartWalk: (String, String?) -> Unit,
    onStopWalk: (String?) -> Unit,
    onStartPlay: (String, String?) -> Unit,
    onStopPlay: (String?) -> Unit,
    onSaveCare: (String, String, String?) -> Unit,
    onSaveHealth: (String, String, String?) -> Unit,
    onSavePump: (String, String, String?) -> Unit,
    onStartPump: (String, String?) -> Unit,
    onStopPump: (String?) -> Unit,
    onSaveGrowth: (String, String, String, String, String?) -> Unit,
    onSaveNote: (String) -> Unit,
    onSaveDatedNote: (String, String?, ScreenMode, String) -> Unit,
    onUpdateEvent: (EventEntity, String, String, String, String, String, String?) -> Unit,
    onDeleteEvent: (EventEntity) -> Unit,
    onStopActiveInterval: (String) -> Unit,
    onSyncNow: () -> Unit,
    onDismissError: () -> Unit
) {
    // Reads whatever style the nearest provider of LocalChildTrackerStyle above this composable
    // supplies. Both the background modifier and the Surface colour below depend on it.
    val appStyle = LocalChildTrackerStyle.current
    // Back is intercepted only while logged in and off the login screen. Otherwise the press falls
    // through to the default back behaviour. The subject picker still counts as logged in, so back
    // there goes to onNavigateBack. The error is dismissed first so that an error banner does not
    // carry over to the screen being returned to.
    BackHandler(enabled = state.isLoggedIn && state.screenMode != ScreenMode.LOGIN) {
        onDismissError()
        onNavigateBack()
    }
    // A gradient is drawn only when a custom skin is active and its gradients are enabled. A
    // custom skin with gradients off gets no background here, and the Surface below is still
    // transparent.
    val backgroundModifier = if (appStyle.hasCustomSkin && appStyle.gradientsEnabled) {
        // The background comes after safeDrawingPadding in the chain, so the gradient fills only
        // the padded area and is not drawn behind the system bars or cutouts.
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .background(childTrackerLinearGradient(appStyle.screenGradientColors, appStyle.gradientAngle))
    } else {
        Modifier.fillMaxSize().safeDrawingPadding()
    }

    // With a custom skin the Surface is transparent, so the gradient, or whatever lies beneath,
    // shows through. Without one it uses the theme background. The content colour is always
    // onBackground.
    Surface(
        modifier = backgroundModifier,
        color = if (appStyle.hasCustomSkin) Color.Transparent else MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground
    ) {
        // Each ScreenMode value maps to exactly one screen composable here. A new mode needs its
        // own branch, wired with the callbacks that screen expects.
        when (state.screenMode) {
            ScreenMode.LOGIN -> LoginScreen(state, onLogin, onDismissError)
            ScreenMode.SUBJECT_PICKER -> SubjectPickerScreen(state, onSelectSubject, onLogout, onDismissError)
            // Home receives onOpenScreen so it can switch to other modes. It also receives
            // onStopActiveInterval and onSyncNow.
            ScreenMode.HOME -> HomeScreen(state, onOpenScreen, onStopActiveInterval, onSyncNow, onDismissError)
            // ToddlerDayScreen takes a one-argument stop-sleep callback. The wrapper fills the
            // second argument of onStopSleep with null, whereas SleepScreen receives the
            // two-argument form directly.
            ScreenMode.TODDLER_DAY -> ToddlerDayScreen(state, onNavigateBack, onSaveFeeding, onStartSleep, { onStopSleep(it, null) }, onSaveCare, onStartPlay, onStopPlay, onSaveDatedNote, onDismissError)
            ScreenMode.KESH -> KeshScreen(state, onNavigateBack, onSetAdviceConcern, onSetAdvicePeriodDays, onSetAdviceQuestion, onRequestAdvice, onQuickAdvice, onDismissError)
            ScreenMode.INSIGHTS -> ChildLifeInsightsScreen(state, onNavigateBack)
            ScreenMode.FEEDING -> FeedingScreen(state, onNavigateBack, onSaveFeeding, onDismissError)
            ScreenMode.SLEEP -> SleepScreen(state, onNavigateBack, onStartSleep, onStopSleep, onDismissError)
            ScreenMode.WALK -> WalkScreen(state, onNavigateBack, onStartWalk, onStopWalk, onDismissError)
            ScreenMode.PLAY -> PlayScreen(state, onNavigateBack, onStartPlay, onStopPlay, onDismissError)
            ScreenMode.DIAPER -> DiaperScreen(state, onNavigateBack, onSaveCare, onDismissError)
            ScreenMode.HEALTH -> HealthScreen(state, onNavigateBack, onSaveHealth, onDismissError)
            ScreenMode.PUMPING -> PumpingScreen(state, onNavigateBack, onSavePump, onStartPump, onStopPump, onDismissError)
            ScreenMode.GROWTH -> GrowthScreen(state, onNavigateBack, onSaveGrowth, onDismissError)
            ScreenMode.KINDERGARTEN -> KindergartenScreen(state, onNavigateBack, onSaveDatedNote, onDismissError)
            // The screens that manage their own records share this shape: they add records through
            // onSaveDatedNote and edit or remove existing EventEntity rows through onUpdateEvent
            // and onDeleteEvent.
            ScreenMode.SCHOOL -> SchoolScreen(state, onNavigateBack, onSaveDatedNote, onUpdateEvent, onDeleteEvent, onDismissError)
            ScreenMode.CONTACTS -> ContactsScreen(state, onNavigateBack, onSaveDatedNote, onUpdateEvent, onDeleteEvent, onDismissError)
            ScreenMode.EXPENSES -> ExpensesScreen(state, onNavigateBack, onSaveDatedNote, onUpdateEvent, onDeleteEvent, onDismissError)
            ScreenMode.DOCUMENTS -> DocumentsScreen(state, onNavigateBack, onSaveDatedNote, onUpdateEvent, onDeleteEvent, onDismissError)
            ScreenMode.PLACES -> PlacesScreen(state, onNavigateBack, onSaveDatedNote, onUpdateEvent, onDeleteEvent, onDismissError)
            ScreenMode.CLOTHES -> ClothesScreen(state, onNavigateBack, onSaveDatedNote, onUpdateEvent, onDeleteEvent, onDismissError)
            ScreenMode.ACTIVITY -> ActivityScreen(state, onNavigateBack, onStartWalk, onStopWalk, onStartPlay, onStopPlay, onSaveDatedNote, onDismissError)
            // Timeline saves through the undated onSaveNote rather than onSaveDatedNote, but it
            // shares the same update and delete callbacks.
            ScreenMode.TIMELINE -> TimelineScreen(state, onNavigateBack, onSaveNote, onUpdateEvent, onDeleteEvent, onDismissError)
            // The gallery is wrapped in a Box with the opaque theme background, so the skin
            // gradient never shows behind it. Its content is pinned to the top-start corner.
            ScreenMode.GALLERY -> Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopStart) {
                GalleryScreen(state, onNavigateBack, onRefreshGallery, onSetGalleryScope, onTagGalleryItem, onUntagGalleryItem, onUploadGalleryUri, onUploadGalleryBitmap, onDismissError)
            }
            // Instead of taking separate callbacks for subject switching and notification
            // settings, Settings gets two lambdas that call onOpenScreen with a fixed target.
            // Those links therefore go through the same route as Home navigation.
            ScreenMode.SETTINGS -> SettingsScreen(state, onNavigateBack, { onOpenScreen(ScreenMode.SUBJECT_PICKER) }, { onOpenScreen(ScreenMode.NOTIFICATIONS) }, onSyncNow, onSetThemeMode, onRefreshThemePackages, onApplyThemePackage, onClearThemePackage, onLogout, onSetChildModuleEnabled, onDismissError)
            // The notification screen gets only the reminder toggles and interval setters. The
            // interval callbacks take hours as an Int, which is passed through unchanged.
            ScreenMode.NOTIFICATIONS -> NotificationsScreen(state, onNavigateBack, onSetFeedingReminderEnabled, onSetFeedingReminderIntervalHours, onSetSleepReminderEnabled, onSetSleepReminderIntervalHours, onSetMonthlyAnniversaryReminderEnabled, onDismissError)
        }
    }
}
