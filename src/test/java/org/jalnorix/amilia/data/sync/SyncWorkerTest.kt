/*
 * Runs the immediate sync work against a MockWebServer and checks that a queued feeding op is
 * pushed and then leaves the queue. setUp starts the server, installs the test WorkManager and
 * swaps in an AppContainer built on the server's base URL, so it has to run before anything reads
 * app.container. The test queues an op through the repository and scripts two replies in order:
 * one acknowledging the op's uuid, then one with a new cursor and no changes. It then releases the
 * work's constraints, polls until the work finishes, and checks the first request body and the
 * emptied queue.
 */
package org.jalnorix.amilia.data.sync

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.jalnorix.amilia.AmiliaApp
import org.jalnorix.amilia.data.repo.AppContainer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val app: AmiliaApp = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()

    @Before fun setUp() {
        server.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The container is replaced before the test touches the repository, so every request the
        // repository makes goes to the mock server.
        app.container = AppContainer(app, server.url("/").toString())
    }

    @After fun tearDown() {
        runBlocking { app.container.repository.authStore.clear() }
        app.container.database.close()
        server.shutdown()
    }

    @Test fun immediateSyncAfterEnqueuePushesTheQueuedOp() = runBlocking {
        val repo = app.container.repository
        repo.authStore.saveSession("tok", 7)
        // Queuing the op is what schedules the unique immediate work looked up below; the test
        // never enqueues SyncWorker itself. getOrThrow fails the test at once if the repository
        // returns a failed Result.
        repo.enqueueFeeding(7, "milk", 120.0, "ml", "", "2024-05-01 10:00:00").getOrThrow()
        // single() also asserts that exactly one op is queued for subject 7.
        val opUuid = app.container.database.pendingOpDao().queuedForSubject(7).single().opUuid
        // MockWebServer answers requests in the order replies were enqueued, so this ack answers
        // the first request. It echoes the queued op's uuid, and the last assertion expects that
        // op to be gone afterwards.
        server.enqueue(MockResponse().setBody("""{"ok":true,"subject_id":7,"cursor":"c1","acks":[{"ok":true,"op_uuid":"$opUuid"}]}"""))
        server.enqueue(MockResponse().setBody("""{"ok":true,"subject_id":7,"cursor":"c2","changes":{}}"""))
        val workManager = WorkManager.getInstance(app)
        val id = workManager.getWorkInfosForUniqueWork(SyncWorker.UNIQUE_IMMEDIATE_NAME).get().single().id
        // The work waits for a network; the test driver says it is there.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        var state = workManager.getWorkInfoById(id).get()!!.state
        // Each read is followed by a 25 ms sleep, so the wait is capped at about 200 × 25 ms = 5
        // s. After the state is finished, the remaining rounds do nothing.
        for (i in 0 until 200) if (!state.isFinished) state = workManager.getWorkInfoById(id).get()!!.state.also { Thread.sleep(25) }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        // takeRequest returns the first recorded request, the push, whose "ops" array must carry
        // the queued op first.
        assertEquals(opUuid, JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("ops").getJSONObject(0)["op_uuid"])
        assertTrue(app.container.database.pendingOpDao().queuedForSubject(7).isEmpty())
    }
}
