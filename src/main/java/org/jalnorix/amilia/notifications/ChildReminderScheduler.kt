/*
 * Enqueues ChildReminderWorker with WorkManager both every 30 minutes and on demand.
 */
package org.jalnorix.amilia.notifications

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object ChildReminderScheduler {

    /**
     * Distinct names keep the periodic and one-off requests independent of each other.
     */
    private const val UNIQUE_PERIODIC_NAME = "amilia_child_reminder_periodic"
    private const val UNIQUE_REFRESH_NAME = "amilia_child_reminder_refresh_now"

    fun ensureScheduled(context: Context) {
        val workManager = WorkManager.getInstance(context.applicationContext)

        // KEEP leaves an existing periodic request untouched, so repeated calls don't reset its
        // schedule.
        workManager.enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ChildReminderWorker>(
                repeatInterval = 30,
                repeatIntervalTimeUnit = TimeUnit.MINUTES,
            ).build(),
        )
    }

    fun refreshNow(context: Context) {
        // REPLACE cancels a pending refresh and enqueues a new one, so rapid calls leave only the
        // latest.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_REFRESH_NAME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<ChildReminderWorker>().build(),
        )
    }
}
