/*
 * Sends OngoingActivityNotificationService its stop action and checks that the open sleep interval
 * is closed through the op queue. The test opens a sleep interval for subject 7 with
 * enqueueStartInterval, builds the service with an ACTION_STOP intent naming "sleep", and delivers
 * that intent with startCommand. It does not assume the close has happened when startCommand
 * returns. Instead it idles the main looper until a second op is queued, then checks the ops are
 * the start and the close in that order and that no open sleep interval remains.
 */
package org.jalnorix.amilia.notifications

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.jalnorix.amilia.AmiliaApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OngoingActivityNotificationServiceTest {
    private val app: AmiliaApp = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = runBlocking {
        app.container.repository.authStore.clear()
        app.container.database.close()
    }

    @Test fun stopActionClosesTheInterval() = runBlocking {
        // Queued ops ask WorkManager for a sync; the test instance holds them without running them.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val repo = app.container.repository
        repo.authStore.saveSession("tok", 7)
        repo.enqueueStartInterval(7, "sleep", "", "2024-05-01 08:00:00").getOrThrow()
        val stop = Intent(app, OngoingActivityNotificationService::class.java)
            .setAction(OngoingActivityNotificationService.ACTION_STOP)
            .putExtra(OngoingActivityNotificationService.EXTRA_EVENT_TYPE, "sleep")
        // create() runs onCreate first; startCommand(0, 1) then delivers the stop intent with
        // flags 0 and start id 1.
        Robolectric.buildService(OngoingActivityNotificationService::class.java, stop).create().startCommand(0, 1)

        val ops = app.container.database.pendingOpDao()
        // Each round runs pending main-looper tasks and sleeps 25 ms, stopping once two ops are
        // queued or after about 5 s.
        for (i in 0 until 200) if (ops.queuedForSubject(7).size < 2) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(25) }
        assertEquals(listOf("interval_start", "interval_close"), ops.queuedForSubject(7).map { it.actionName })
        // findByType gives null when subject 7 has no open interval of that type.
        assertEquals(null, app.container.database.openIntervalDao().findByType(7, "sleep"))
    }
}
