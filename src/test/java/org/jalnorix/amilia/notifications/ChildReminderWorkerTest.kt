/*
 * Runs ChildReminderWorker directly through TestListenableWorkerBuilder, outside any scheduling,
 * and checks the reminder it posts for an overdue feeding. The test grants the notification
 * permission, saves a session for subject 7 and turns the feeding reminder on with a 3 hour
 * interval. It then writes the subject and one synced feeding from 4 hours ago into the database
 * before calling doWork. Afterwards it reads the single posted notification and checks both its
 * title, which carries the subject's name, and the screen extra in its content intent. tearDown
 * switches the reminder off and clears the session before closing the database.
 */
package org.jalnorix.amilia.notifications

import android.Manifest
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.jalnorix.amilia.AmiliaApp
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChildReminderWorkerTest {
    private val app: AmiliaApp = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = runBlocking {
        app.container.repository.authStore.setFeedingReminderEnabled(false)
        app.container.repository.authStore.clear()
        app.container.database.close()
    }

    @Test fun overdueFeedingPostsReminderThatOpensFeeding() = runBlocking {
        // POST_NOTIFICATIONS is a runtime permission, so it is granted on the shadow application
        // before the worker runs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val auth = app.container.repository.authStore
        auth.saveSession("tok", 7)
        auth.setFeedingReminderEnabled(true)
        auth.setFeedingReminderIntervalHours(3)
        val db = app.container.database
        db.subjectDao().upsertAll(listOf(SubjectEntity(7, "Ани", null, null, null, null, null)))
        // Four hours ago is past the 3 hour interval set above, so the reminder is due. The
        // pattern matches the "yyyy-MM-dd HH:mm:ss" form the events are stored in.
        val fourHoursAgo = LocalDateTime.now().minusHours(4).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        db.eventDao().upsert(EventEntity("e1", 1, 7, "feeding", "milk", fourHoursAgo, null, 120.0, "ml", "", "{}", "synced", ""))

        val result = TestListenableWorkerBuilder<ChildReminderWorker>(app).build().doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        // single() also asserts that exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Хранене за Ани", shadowOf(posted).contentTitle)
        // Robolectric's PendingIntent shadow exposes the Intent it wraps, so the screen extra can
        // be read without firing the intent.
        assertEquals("FEEDING", shadowOf(posted.contentIntent).savedIntent.getStringExtra("extra_open_screen"))
    }
}
