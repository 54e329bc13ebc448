/*
 * A WorkManager coroutine worker that checks the selected child's feeding, sleep and
 * monthly-anniversary reminders and posts or cancels one notification for each. doWork runs
 * evaluateReminders, which reads auth state and settings, looks up the subject and latest events,
 * and sends each reminder type to maybeNotifyTimedReminder or maybeNotifyMonthlyAnniversary. Those
 * pass through canNotify, which keeps the last source key and time per subject and type in private
 * SharedPreferences, then call postNotification. Notification ids and PendingIntent request codes
 * both come from notificationId, so each subject and type has one slot that is replaced or
 * cancelled.
 */
package org.jalnorix.amilia.notifications

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.flow.first
import org.jalnorix.amilia.AmiliaApp
import org.jalnorix.amilia.MainActivity
import org.jalnorix.amilia.R
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.jalnorix.amilia.ui.ScreenMode

class ChildReminderWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Any exception thrown during evaluation asks WorkManager to retry instead of failing the
     * work.
     */
    override suspend fun doWork(): Result {
        return try {
            evaluateReminders()
            Result.success()
        } catch (_: Throwable) {
            Result.retry()
        }
    }

    private suspend fun evaluateReminders() {
        // When the application object is not AmiliaApp there is nothing to read, so the work ends
        // as a success.
        val app = applicationContext as? AmiliaApp ?: return
        val repository = app.container.repository
        val db = app.container.database

        val auth = repository.authFlow.first()
        val subjectId = auth.selectedSubjectId
        // A blank token, no positive subject id or no notification permission clears every
        // reminder; when the id is null, 0 is passed, and cancelReminder then cancels nothing.
        if (auth.token.isBlank() || subjectId == null || subjectId <= 0L || !canPostNotifications()) {
            cancelAllReminderNotifications(subjectId ?: 0L)
            return
        }

        // The stored subject is matched by serverId, not by the local row id; without it there is
        // no name or birth date to use.
        val subject = db.subjectDao().getAll().firstOrNull { it.serverId == subjectId }
        if (subject == null) {
            cancelAllReminderNotifications(subjectId)
            return
        }

        val reminderSettings = auth.reminderSettings
        val eventDao = db.eventDao()
        val intervalDao = db.openIntervalDao()

        // Each reminder type is handled on its own, so turning one setting off cancels only that
        // type's notification.
        if (!reminderSettings.feedingEnabled) {
            cancelReminder(subjectId, ReminderType.FEEDING)
        } else {
            val latestFeeding = eventDao.latestForSubjectByType(subjectId, "feeding")
            maybeNotifyTimedReminder(
                type = ReminderType.FEEDING,
                subject = subject,
                lastEvent = latestFeeding,
                referenceMillis = eventStartMillis(latestFeeding),
                intervalHours = reminderSettings.feedingIntervalHours,
                openIntervalActive = false
            )
        }

        if (!reminderSettings.sleepEnabled) {
            cancelReminder(subjectId, ReminderType.SLEEP)
        } else {
            val latestSleep = eventDao.latestForSubjectByType(subjectId, "sleep")
            // A non-null open sleep interval means sleep is in progress, which suppresses the
            // sleep reminder.
            val openSleep = intervalDao.findByType(subjectId, "sleep")
            maybeNotifyTimedReminder(
                type = ReminderType.SLEEP,
                subject = subject,
                lastEvent = latestSleep,
                referenceMillis = eventEndOrStartMillis(latestSleep),
                intervalHours = reminderSettings.sleepIntervalHours,
                openIntervalActive = openSleep != null
            )
        }

        if (reminderSettings.monthlyAnniversaryEnabled) {
            maybeNotifyMonthlyAnniversary(subject)
        } else {
            cancelReminder(subjectId, ReminderType.ANNIVERSARY)
        }
    }

    private fun maybeNotifyTimedReminder(
        type: ReminderType,
        subject: SubjectEntity,
        lastEvent: EventEntity?,
        referenceMillis: Long,
        intervalHours: Int,
        openIntervalActive: Boolean
    ) {
        // An open interval cancels any showing reminder of this type and posts nothing.
        if (openIntervalActive) {
            cancelReminder(subject.serverId, type)
            return
        }

        val nowMillis = System.currentTimeMillis()
        // The interval is clamped to 1..12 hours, so a setting of 0 becomes 3,600,000 ms and 20
        // becomes 43,200,000 ms.
        val intervalMillis = intervalHours.coerceIn(1, 12) * 60L * 60L * 1000L
        // A reference of 0 means no parsable event time, so it never counts as recent and the
        // reminder goes on to fire.
        if (referenceMillis > 0L && nowMillis - referenceMillis < intervalMillis) {
            cancelReminder(subject.serverId, type)
            return
        }

        // The source key is the reference time, or "missing:" plus today's date when there is
        // none. The same source can fire again only after the one-hour cooldown.
        val sourceKey = if (referenceMillis > 0L) referenceMillis.toString() else "missing:${LocalDate.now()}"
        if (!canNotify(type.storageKey(subject.serverId), sourceKey, MIN_REPEAT_COOLDOWN_MS)) {
            return
        }

        val elapsedText = if (referenceMillis > 0L) {
            elapsedHuman(nowMillis - referenceMillis)
        } else {
            "няма последен запис"
        }

        // The ANNIVERSARY branches make the when exhaustive; evaluateReminders passes only FEEDING
        // and SLEEP here.
        val title = when (type) {
            ReminderType.FEEDING -> "Хранене за ${subject.displayName}"
            ReminderType.SLEEP -> "Сън за ${subject.displayName}"
            ReminderType.ANNIVERSARY -> "Месечинка"
        }
        val body = when (type) {
            ReminderType.FEEDING -> if (lastEvent != null) {
                "Последното хранене беше преди $elapsedText."
            } else {
                "Няма намерен последен запис за хранене."
            }

            ReminderType.SLEEP -> if (lastEvent != null) {
                "Последният сън приключи/започна преди $elapsedText."
            } else {
                "Няма намерен последен запис за сън."
            }

            ReminderType.ANNIVERSARY -> "${subject.displayName} има месечинка днес."
        }

        postNotification(subject.serverId, type, title, body)
    }

    private fun maybeNotifyMonthlyAnniversary(subject: SubjectEntity) {
        // A missing or unparsable birth date skips the anniversary entirely, without cancelling a
        // notification already showing.
        val birthDate = parseDate(subject.birthDate) ?: return
        val today = LocalDate.now()
        val anniversary = anniversaryDateForMonth(birthDate, today)
        // On days that are not the anniversary, any earlier anniversary notification is removed.
        if (anniversary != today) {
            cancelReminder(subject.serverId, ReminderType.ANNIVERSARY)
            return
        }

        // The count uses calendar months only, so a birth on 31 January and today being 31 March
        // give 2.
        val months = ChronoUnit.MONTHS.between(
            YearMonth.from(birthDate),
            YearMonth.from(today)
        ).toInt()
        // Zero months means today is in the birth month itself, which is not announced.
        if (months <= 0) return

        val sourceKey = "$today:$months"
        // The key combines the date and month count with a 24-hour cooldown, so a run on the same
        // day does not repeat it.
        if (!canNotify(ReminderType.ANNIVERSARY.storageKey(subject.serverId), sourceKey, 24L * 60L * 60L * 1000L)) {
            return
        }

        val title = "${subject.displayName} е на $months месеца"
        val body = "Днес е месечинка."
        postNotification(subject.serverId, ReminderType.ANNIVERSARY, title, body)
    }

    private fun postNotification(
        subjectId: Long,
        type: ReminderType,
        title: String,
        body: String
    ) {
        // The permission is checked again right before notify, since it can be revoked during the
        // run.
        if (!canPostNotifications()) return

        val targetScreen = when (type) {
            ReminderType.FEEDING -> ScreenMode.FEEDING
            ReminderType.SLEEP -> ScreenMode.SLEEP
            ReminderType.ANNIVERSARY -> ScreenMode.HOME
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, and the extra names the
        // ScreenMode to open.
        val contentIntent = Intent(applicationContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(OngoingActivityNotificationService.EXTRA_OPEN_SCREEN, targetScreen.name)

        // The request code matches the notification id, so each subject and type keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            notificationId(subjectId, type),
            contentIntent,
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        )

        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(iconFor(type))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)

        NotificationManagerCompat.from(applicationContext)
            .notify(notificationId(subjectId, type), builder.build())
    }

    private fun cancelAllReminderNotifications(subjectId: Long) {
        // Every ReminderType is cancelled, so a new type added to the enum is cleared here without
        // other edits.
        ReminderType.values().forEach { type ->
            cancelReminder(subjectId, type)
        }
    }

    private fun cancelReminder(subjectId: Long, type: ReminderType) {
        // Ids of 0 or below are ignored, so no slot from a non-positive subject id is cancelled.
        if (subjectId <= 0L) return
        NotificationManagerCompat.from(applicationContext)
            .cancel(notificationId(subjectId, type))
    }

    // One stable id per subject and reminder type, so a newer reminder replaces the older one.
    private fun notificationId(subjectId: Long, type: ReminderType): Int {
        // Example: subject 1234 with SLEEP gives 35000 + 234 * 10 + 2 = 37342; only the last three
        // digits of the subject id are used.
        return 35000 + ((subjectId % 1000L).toInt() * 10) + type.offset
    }

    // Skips a notification for the same source while the cooldown has not yet passed.
    private fun canNotify(key: String, sourceKey: String, cooldownMillis: Long): Boolean {
        val now = System.currentTimeMillis()
        val lastSource = runtimePrefs.getString("source:$key", "").orEmpty()
        val lastAt = runtimePrefs.getLong("at:$key", 0L)
        // A different source key, such as a newer event time, passes at once even inside the
        // cooldown.
        if (lastSource == sourceKey && now - lastAt < cooldownMillis) {
            return false
        }
        // The source and time are stored before the notification is posted, so the cooldown starts
        // even if posting later fails.
        runtimePrefs.edit()
            .putString("source:$key", sourceKey)
            .putLong("at:$key", now)
            .apply()
        return true
    }

    private fun canPostNotifications(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; older versions are
        // treated as allowed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    private fun iconFor(type: ReminderType): Int {
        return when (type) {
            ReminderType.FEEDING -> R.drawable.ic_notif_default
            ReminderType.SLEEP -> R.drawable.ic_notif_sleep
            ReminderType.ANNIVERSARY -> R.drawable.ic_notif_default
        }
    }

    private fun eventStartMillis(event: EventEntity?): Long {
        return parseDateTime(event?.startsAt)
    }

    private fun eventEndOrStartMillis(event: EventEntity?): Long {
        // An end time that fails to parse or is blank falls back to the start time.
        val ends = parseDateTime(event?.endsAt).takeIf { it > 0L }
        return ends ?: parseDateTime(event?.startsAt)
    }

    private fun parseDateTime(value: String?): Long {
        val source = value?.trim().orEmpty()
        if (source.isBlank()) return 0L

        // The formatters are tried in list order, and the first one that parses wins.
        val time = dateTimeFormatters.firstNotNullOfOrNull { formatter ->
            runCatching { LocalDateTime.parse(source, formatter) }.getOrNull()
        } ?: runCatching {
            LocalDate.parse(source, DateTimeFormatter.ISO_LOCAL_DATE)
                .atTime(LocalTime.NOON)
        }.getOrNull()

        // The local time is read in the device's current zone; any failure gives 0, which callers
        // treat as having no reference time.
        return time?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli() ?: 0L
    }

    private fun parseDate(value: String?): LocalDate? {
        val source = value?.trim().orEmpty()
        if (source.isBlank()) return null
        return runCatching {
            // Only the first ten characters are parsed, so "2023-05-04T10:00" is read as 4 May
            // 2023.
            LocalDate.parse(source.take(10), DateTimeFormatter.ISO_LOCAL_DATE)
        }.getOrNull()
    }

    private fun anniversaryDateForMonth(birthDate: LocalDate, today: LocalDate): LocalDate {
        val month = YearMonth.of(today.year, today.month)
        // The day is clamped to the month's length: a birth on the 31st gives the 28th in a
        // February of 28 days.
        val day = min(birthDate.dayOfMonth, month.lengthOfMonth())
        return LocalDate.of(today.year, today.month, day)
    }

    private fun elapsedHuman(durationMillis: Long): String {
        // Negative durations count as zero. Example: 5,400,000 ms is 90 minutes, which gives "1ч
        // 30м".
        val totalMinutes = (durationMillis.coerceAtLeast(0L) / 60_000L).toInt()
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return when {
            hours > 0 && minutes > 0 -> "${hours}ч ${minutes}м"
            hours > 0 -> "${hours}ч"
            else -> "${minutes}м"
        }
    }

    private fun pendingIntentFlags(base: Int): Int {
        // FLAG_IMMUTABLE is always added, since Android 12 and later require a mutability flag on
        // PendingIntents.
        return base or PendingIntent.FLAG_IMMUTABLE
    }

    /**
     * The offset is the last digit of the notification id, so offsets must stay within 0..9.
     */
    private enum class ReminderType(val offset: Int) {
        FEEDING(1),
        SLEEP(2),
        ANNIVERSARY(3);

        fun storageKey(subjectId: Long): String = "$subjectId:${name}"
    }

    /**
     * Private storage used only by canNotify, keyed by the "source:" and "at:" prefixes plus
     * storageKey.
     */
    private val runtimePrefs = appContext.getSharedPreferences(
        "amilia_child_reminders_runtime",
        Context.MODE_PRIVATE
    )

    companion object {
        const val CHANNEL_ID = "amilia_child_reminders"
        // One hour between repeats of a feeding or sleep reminder with the same source.
        private const val MIN_REPEAT_COOLDOWN_MS = 60L * 60L * 1000L

        // The space-separated formats come first, then the ISO forms with and without seconds.
        private val dateTimeFormatters = listOf(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm", Locale.US)
        )
    }
}
