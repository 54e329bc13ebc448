/*
 * Runs one repository sync per WorkManager execution and reports its outcome as the work result.
 */
package org.jalnorix.amilia.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.jalnorix.amilia.AmiliaApp

class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // The cast requires the application object to be AmiliaApp.
        val repository = (applicationContext as AmiliaApp).container.repository
        // A failed sync returns retry, so WorkManager reruns this worker under its backoff policy.
        return repository.syncNow().fold(
            onSuccess = { Result.success() },
            onFailure = { Result.retry() },
        )
    }

    companion object {
        const val UNIQUE_PERIODIC_NAME = "amilia_sync_periodic"
        const val UNIQUE_IMMEDIATE_NAME = "amilia_sync_now"
    }
}
