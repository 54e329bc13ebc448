/*
 * Starts the app's process-wide setup: it builds the shared AppContainer, starts the repository's
 * sync workers and the child reminder schedule, and registers the two notification channels used
 * by the ongoing-activity service and the reminder worker. The container must be assigned before
 * anything reads it, so the steps in onCreate run in a fixed order. The class also supplies
 * WorkManager's configuration through Configuration.Provider.
 */
package org.jalnorix.amilia

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.core.content.ContextCompat
import androidx.work.Configuration
import org.jalnorix.amilia.data.repo.AppContainer
import org.jalnorix.amilia.notifications.ChildReminderScheduler
import org.jalnorix.amilia.notifications.ChildReminderWorker
import org.jalnorix.amilia.notifications.OngoingActivityNotificationService

class AmiliaApp : Application(), Configuration.Provider {
    /**
     * Lateinit: reading it before onCreate runs throws UninitializedPropertyAccessException. The
     * internal setter lets code in this module swap the container.
     */
    lateinit var container: AppContainer
        internal set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Must come after the container is built, because the repository is reached through it.
        container.repository.ensureSyncWorkers()
        ChildReminderScheduler.ensureScheduled(this)
        ensureNotificationChannel()
    }

    private fun ensureNotificationChannel() {
        // If the service lookup returns null, the method returns early and neither channel is
        // created.
        val manager = ContextCompat.getSystemService(this, NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            OngoingActivityNotificationService.CHANNEL_ID,
            "Вървящи дейности",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Показва активните дейности на заключения екран."
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
        }
        // Creating a channel whose ID already exists does not fail, so this can run on every
        // start. Android may then update the name and description, but it keeps the importance the
        // user set.
        manager.createNotificationChannel(channel)
        val reminderChannel = NotificationChannel(
            ChildReminderWorker.CHANNEL_ID,
            "Напомняния",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Напомняния за хранене, сън и месечинки."
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
        }
        manager.createNotificationChannel(reminderChannel)
    }

    /**
     * WorkManager reads this when it is initialised through this provider; it only raises the
     * minimum log level to INFO.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.INFO)
            .build()
}
