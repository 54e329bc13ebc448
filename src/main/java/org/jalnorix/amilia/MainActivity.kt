/*
 * MainActivity shows the Compose UI over a RootViewModel built from the application container, and
 * keeps an ongoing-activity notification service and child reminders in step with that UI. On
 * create, it starts the service and asks for notification permission on Android 13 and later. It
 * then sets content with two effects. One runs RefreshOngoingNotificationTask when the subject or
 * the open intervals change. The other sends a pending launch target to the view model and runs
 * SyncPollingTask when login or subject changes. Launch targets arrive as a string extra that
 * names a screen, and they come through the first launch or through onNewIntent.
 */
package org.jalnorix.amilia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.jalnorix.amilia.notifications.ChildReminderScheduler
import org.jalnorix.amilia.notifications.OngoingActivityNotificationService
import org.jalnorix.amilia.ui.AmiliaRoot
import org.jalnorix.amilia.ui.RootViewModel
import org.jalnorix.amilia.ui.ScreenMode
import org.jalnorix.amilia.ui.theme.AmiliaTheme

class MainActivity : ComponentActivity() {
    /**
     * The callback runs whether the permission is granted or denied, so the ongoing notification
     * and reminders are refreshed in both cases.
     */
    private val notificationsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        refreshOngoingNotification()
        ChildReminderScheduler.refreshNow(this)
    }

    internal val viewModel: RootViewModel by viewModels {
        // RootViewModel needs the application's container, and this cast assumes the manifest
        // application class is AmiliaApp.
        val app = application as AmiliaApp
        object : ViewModelProvider.Factory {
            /**
             * The factory ignores modelClass and always builds RootViewModel, so the unchecked
             * cast holds only while this delegate asks for RootViewModel.
             */
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = RootViewModel(app.container) as T
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // This starts the service with no action, before the permission check. Any exception from
        // startService is swallowed inside startOngoingActivityService.
        startOngoingActivityService()
        ensureNotificationPermissionIfNeeded()

        setContent {
            // The State object is kept as well as the delegated value, so SyncPollingTask gets the
            // live holder instead of a single snapshot.
            val stateHolder = viewModel.uiState.collectAsState()
            val state by stateHolder

            // Keep the ongoing notification in step with the selected subject and its open intervals
            LaunchedEffect(state.selectedSubjectId, state.openIntervals.map { "${it.eventType}:${it.startedAt}" }) {
                // The effect restarts only when the subject id or the list of
                // "eventType:startedAt" strings differs. Opening, closing or restarting an
                // interval reruns the task, but unrelated state changes do not.
                RefreshOngoingNotificationTask(this@MainActivity).run()
            }

            // React to login state and subject selection changes
            LaunchedEffect(state.isLoggedIn, state.selectedSubjectId) {
                // A launch target waits for the stored session, so a cold start opens it too.
                if (state.isLoggedIn && state.selectedSubjectId != null) handleLaunchIntent(intent)
                // This runs inside the login/subject effect, so a change in either value cancels
                // the running coroutine and starts a new one. If run suspends, polling is
                // cancelled with it.
                SyncPollingTask(this@MainActivity, stateHolder).run()
            }

            // Render application tree
            AmiliaTheme(mode = state.themeMode, skin = state.customThemeJson) {
                // AmiliaRoot takes these callbacks by position, so their order here must match its
                // parameter list exactly.
                AmiliaRoot(
                    state,
                    viewModel::login,
                    viewModel::logout,
                    viewModel::selectSubject,
                    viewModel::openScreen,
                    viewModel::uploadGalleryUri,
                    viewModel::uploadGalleryBitmap,
                    { viewModel.loadGallery() },
                    viewModel::setGalleryScope,
                    viewModel::tagGalleryItem,
                    viewModel::untagGalleryItem,
                    viewModel::navigateBack,
                    viewModel::setThemeMode,
                    viewModel::refreshThemePackages,
                    viewModel::applyThemePackage,
                    viewModel::clearThemePackage,
                    viewModel::setFeedingReminderEnabled,
                    viewModel::setFeedingReminderIntervalHours,
                    viewModel::setSleepReminderEnabled,
                    viewModel::setSleepReminderIntervalHours,
                    viewModel::setMonthlyAnniversaryReminderEnabled,
                    viewModel::setChildModuleEnabled,
                    viewModel::setAdviceConcern,
                    viewModel::setAdvicePeriodDays,
                    viewModel::setAdviceQuestion,
                    viewModel::requestAdvice,
                    viewModel::quickAdvice,
                    { type, amount, unit, note, at -> viewModel.saveFeeding(type, amount, unit, note, at) },
                    { note, at -> viewModel.startSleep(note, at) },
                    { at, note -> viewModel.stopSleep(at, note) },
                    { note, at -> viewModel.startWalk(note, at) },
                    { at -> viewModel.stopWalk(at) },
                    { note, at -> viewModel.startPlay(note, at) },
                    { at -> viewModel.stopPlay(at) },
                    { type, note, at -> viewModel.saveCare(type, note, at) },
                    { type, note, at -> viewModel.saveHealth(type, note, at) },
                    { ml, note, at -> viewModel.savePump(ml, note, at) },
                    { note, at -> viewModel.startPumping(note, at) },
                    { at -> viewModel.stopPumping(at) },
                    { w, h, hc, note, at -> viewModel.saveGrowth(w, h, hc, note, at) },
                    viewModel::saveNote,
                    { note, at, returnMode, source -> viewModel.saveDatedNote(note, at, returnMode, source) },
                    viewModel::updateEvent,
                    viewModel::deleteEvent,
                    viewModel::stopActiveInterval,
                    viewModel::syncNow,
                    viewModel::clearTransientError
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so a cold start gets a foreground sync and a reminder
        // refresh too, not only a return from the background.
        viewModel.syncNowFromForeground()
        ChildReminderScheduler.refreshNow(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so a later run of the login/subject effect reads
        // this intent and not the original launch intent.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    private fun ensureNotificationPermissionIfNeeded() {
        // Before Android 13 there is no runtime notification permission, so the refresh happens at
        // once. From 13 onward it happens at once only when granted, and is otherwise left to the
        // launcher callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            refreshOngoingNotification()
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            refreshOngoingNotification()
        } else {
            notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    internal fun refreshOngoingNotification() {
        // Unlike the plain start in onCreate, this sends ACTION_REFRESH to the service.
        startOngoingActivityService(OngoingActivityNotificationService.ACTION_REFRESH)
    }

    private fun startOngoingActivityService(action: String? = null) {
        val intent = Intent(this, OngoingActivityNotificationService::class.java)
        if (action != null) intent.action = action
        // runCatching drops failures such as the IllegalStateException Android throws for
        // disallowed background starts, so the activity goes on without the service.
        runCatching { startService(intent) }
    }

    private fun handleLaunchIntent(intent: Intent?) {
        if (intent == null) return
        // An intent without the extra leaves the current screen as it is.
        val target = intent.getStringExtra(OngoingActivityNotificationService.EXTRA_OPEN_SCREEN) ?: return
        // Only the five listed strings map to their own screens. Any other value opens HOME.
        when (target) {
            "FEEDING" -> viewModel.openScreen(ScreenMode.FEEDING)
            "SLEEP" -> viewModel.openScreen(ScreenMode.SLEEP)
            "WALK" -> viewModel.openScreen(ScreenMode.WALK)
            "PLAY" -> viewModel.openScreen(ScreenMode.PLAY)
            "PUMPING" -> viewModel.openScreen(ScreenMode.PUMPING)
            else -> viewModel.openScreen(ScreenMode.HOME)
        }
        // Removing the extra makes the target one-shot. The login/subject effect calls
        // handleLaunchIntent(intent) again on later changes and would otherwise reopen the same
        // screen.
        intent.removeExtra(OngoingActivityNotificationService.EXTRA_OPEN_SCREEN)
    }
}
