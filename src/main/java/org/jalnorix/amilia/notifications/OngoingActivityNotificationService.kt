/*
 * Keeps a foreground notification in step with the selected subject's open timed intervals and
 * lets the user close one from that notification. onCreate starts a collector on the repository's
 * auth flow. For each auth value it either clears the interval list or collects that subject's
 * open intervals, filtered to four event types, and rebuilds the notification after each change.
 * While intervals exist, a 30-second ticker keeps rebuilding it. The Stop action comes back
 * through onStartCommand and enqueues a close in the repository. currentIntervals is shared state
 * that every path here reads or writes on the main dispatcher.
 */
package org.jalnorix.amilia.notifications

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jalnorix.amilia.AmiliaApp
import org.jalnorix.amilia.MainActivity
import org.jalnorix.amilia.R
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity
import org.jalnorix.amilia.ui.ScreenMode
import org.jalnorix.amilia.ui.screens.elapsedLabel
import org.jalnorix.amilia.ui.screens.eventTypeLabel

class OngoingActivityNotificationService : Service() {
    companion object {
        /**
         * A SimpleDateFormat instance is not thread-safe. It is shared here but reached only
         * through parseTimestamp, which runs on the main thread. It parses in the device's default
         * time zone.
         */
        private val isoFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        const val CHANNEL_ID = "amilia_ongoing_activity"
        const val NOTIFICATION_ID = 34021
        const val EXTRA_EVENT_TYPE = "extra_event_type"
        const val EXTRA_OPEN_SCREEN = "extra_open_screen"
        const val ACTION_REFRESH = "org.jalnorix.amilia.action.REFRESH_INTERVALS"
        const val ACTION_STOP = "org.jalnorix.amilia.action.STOP_INTERVAL"

        /**
         * This filter runs before display. Because of it, screenForEventType and notificationIcon
         * only ever see these four types from this class.
         */
        val supportedTypes = setOf("sleep", "walk", "play", "pumping")
    }

    /**
     * The SupervisorJob keeps one failing coroutine, such as a stop request, from cancelling the
     * observer or the ticker. Main.immediate keeps every state write on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var observeJob: Job? = null
    private var tickerJob: Job? = null

    /**
     * This list is ordered as the repository emits it. Its first element is the primary interval
     * that drives the screen, the icon and the Stop target.
     */
    private var currentIntervals: List<OpenIntervalEntity> = emptyList()
    /**
     * This holds the last subject seen on the auth flow. stopIntervalFromNotification uses it as a
     * fallback.
     */
    private var currentSelectedSubjectId: Long? = null

    override fun onCreate() {
        super.onCreate()
        observeIntervals()
    }

    /**
     * A null intent, as on a sticky restart, matches no branch. ACTION_REFRESH redraws from the
     * cached list without querying again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_REFRESH -> updateNotification()
            ACTION_STOP -> {
                val eventType = intent?.getStringExtra(EXTRA_EVENT_TYPE).orEmpty()
                // A stop request without an event type is ignored, so no close is enqueued.
                if (eventType.isNotBlank()) {
                    scope.launch {
                        stopIntervalFromNotification(eventType)
                    }
                }
            }
        }
        // After a restart by the system, onCreate runs again and resumes observation.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        observeJob?.cancel()
        tickerJob?.cancel()
        scope.cancel()
    }

    private fun observeIntervals() {
        observeJob?.cancel()
        observeJob = scope.launch {
            val app = application as AmiliaApp
            // collectLatest cancels the inner interval collection whenever auth emits again. After
            // a subject switch, the old subject's stream can no longer overwrite currentIntervals.
            app.container.repository.authFlow.collectLatest { auth ->
                currentSelectedSubjectId = auth.selectedSubjectId
                val selectedSubjectId = auth.selectedSubjectId
                // A blank token, a missing subject or a non-positive id all lead to an empty list.
                // updateNotification then drops the foreground notification.
                if (auth.token.isBlank() || selectedSubjectId == null || selectedSubjectId <= 0L) {
                    currentIntervals = emptyList()
                    updateNotification()
                    return@collectLatest
                }
                app.container.repository.observeOpenIntervals(selectedSubjectId).collect { intervals ->
                    currentIntervals = intervals.filter { it.eventType in supportedTypes }
                    updateNotification()
                    // The ticker runs only while something is open, so an empty list ends the
                    // periodic redraws.
                    if (currentIntervals.isNotEmpty()) {
                        ensureTicker()
                    } else {
                        stopTicker()
                    }
                }
            }
        }
    }

    private suspend fun stopIntervalFromNotification(eventType: String) {
        val app = application as AmiliaApp
        // The current auth snapshot is read here, so the close targets whichever subject is
        // selected now.
        val auth = app.container.repository.authFlow.first()
        // Fall back to the last observed subject when the snapshot has none
        val subjectId = auth.selectedSubjectId ?: currentSelectedSubjectId ?: return
        app.container.repository.enqueueCloseInterval(subjectId, eventType, null)
    }

    private fun ensureTicker() {
        // This check makes repeated calls after every emission harmless, because only one ticker
        // loop exists at a time.
        if (tickerJob?.isActive == true) return
        tickerJob = scope.launch {
            while (true) {
                // The system chronometer advances the header time by itself. The body's elapsed
                // text only changes when the notification is rebuilt, which this loop does every
                // 30 s.
                delay(30_000L)
                updateNotification()
            }
        }
    }

    private fun stopTicker() {
        tickerJob?.cancel()
        tickerJob = null
    }

    private fun updateNotification() {
        // Without the notification permission, the service leaves the foreground and posts
        // nothing.
        if (!canPostNotifications()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            return
        }

        val primary = currentIntervals.firstOrNull()
        if (primary == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            return
        }

        val screen = screenForEventType(primary.eventType)

        val openIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_OPEN_SCREEN, screen.name)
        }
        // FLAG_UPDATE_CURRENT replaces the extras on the existing PendingIntent with this request
        // code. This keeps the target screen matched to the current primary interval.
        val openPending = PendingIntent.getActivity(
            this,
            1001,
            openIntent,
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        )

        // Stop acts only on the primary event type. Any other open intervals stay open and are
        // still listed afterwards.
        val stopIntent = Intent(this, OngoingActivityNotificationService::class.java).apply {
            action = ACTION_STOP
            putExtra(EXTRA_EVENT_TYPE, primary.eventType)
        }
        val stopPending = PendingIntent.getService(
            this,
            1002,
            stopIntent,
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        )

        // With three open intervals the title shows the count 3. With one, it shows that
        // interval's type label.
        val title = if (currentIntervals.size > 1) {
            "${currentIntervals.size} дейности вървят"
        } else {
            "${eventTypeLabel(primary.eventType)} върви"
        }
        val body = buildBody(primary, currentIntervals)
        // This returns 0 when startedAt is missing or unparsable, and the check below then skips
        // the chronometer.
        val startedAtMillis = parseTimestamp(primary.startedAt)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(notificationIcon(primary.eventType))
            .setColorized(true)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openPending)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setColor(0xFFE79A41.toInt())
            .addAction(R.drawable.ic_notif_view, "Преглед", openPending)
            .addAction(R.drawable.ic_notif_stop, "Стоп", stopPending)

        if (startedAtMillis > 0L) {
            builder.setWhen(startedAtMillis)
            builder.setShowWhen(true)
            builder.setUsesChronometer(true)
        }

        // Calling startForeground again with the same NOTIFICATION_ID replaces the shown
        // notification. If the call throws, the notification is removed instead of crashing the
        // service.
        runCatching {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                builder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        }.onFailure {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    /**
     * Each entry becomes the type label plus elapsed time, with a trimmed non-blank note in
     * parentheses. Entries are joined by " · ", for example "A 5 min (note) · B 2 min".
     */
    private fun buildBody(primary: OpenIntervalEntity, intervals: List<OpenIntervalEntity>): String {
        return intervals.joinToString(separator = " · ") { interval ->
            val base = "${eventTypeLabel(interval.eventType)} ${elapsedLabel(interval.startedAt).removePrefix("Тече ")}"
            val note = interval.noteText?.trim()?.takeIf { it.isNotBlank() }
            if (note != null) "$base ($note)" else base
        }
    }

    private fun canPostNotifications(): Boolean {
        // From Android 13 onward, posting notifications needs this runtime permission. Older
        // versions are treated as granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    private fun screenForEventType(eventType: String): ScreenMode {
        return when (eventType) {
            "sleep" -> ScreenMode.SLEEP
            "walk" -> ScreenMode.WALK
            "play" -> ScreenMode.PLAY
            "pumping" -> ScreenMode.PUMPING
            else -> ScreenMode.HOME
        }
    }

    /**
     * Null, blank and unparsable values all map to 0, and callers treat 0 as "no start time".
     */
    private fun parseTimestamp(value: String?): Long {
        if (value.isNullOrBlank()) return 0L
        return runCatching { isoFormatter.parse(value)?.time ?: 0L }.getOrDefault(0L)
    }

    private fun notificationIcon(eventType: String): Int {
        return when (eventType) {
            "sleep" -> R.drawable.ic_notif_sleep
            "walk" -> R.drawable.ic_notif_walk
            "play" -> R.drawable.ic_notif_play
            "pumping" -> R.drawable.ic_notif_pumping
            else -> R.drawable.ic_notif_default
        }
    }

    private fun pendingIntentFlags(base: Int): Int {
        // FLAG_IMMUTABLE is added to both PendingIntents, which Android 12 and later require to
        // declare mutability.
        return base or PendingIntent.FLAG_IMMUTABLE
    }
}
