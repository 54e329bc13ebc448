/*
 * Exercises the Room DAOs on a fresh in-memory AppDatabase for each test. It covers ordering and
 * limits of the event, growth and open-interval queries, and replace-on-write for intervals and
 * sync cursors. It also checks the queued-op picker, partial field updates, LIKE deletes, and that
 * an observed Flow emits again after a write. The ev, oi and op builders fix every other column,
 * so only the fields under test vary.
 */
package org.jalnorix.amilia.data.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.GrowthEntity
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity
import org.jalnorix.amilia.data.db.entity.PendingOpEntity
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.jalnorix.amilia.data.db.entity.SyncStateEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * JUnit makes a new instance per test, so each test builds its own empty database and close
 * releases it afterwards.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
    private val events = db.eventDao()

    @After fun close() = db.close()

    private fun ev(id: String, at: String, subject: Long = 1, type: String = "feed") =
        EventEntity(id, null, subject, type, null, at, null, null, null, null, "{}", "local", "u0")
    private fun oi(key: String, subject: Long, type: String, at: String) =
        OpenIntervalEntity(key, null, subject, type, at, null, "{}", "local", "u0")
    private fun op(id: String, status: String, at: Long, subject: Long = 1) =
        PendingOpEntity(id, subject, "add", "{}", status, at, null)

    @Test fun eventsOfOneSubjectNewestFirstUpToLimit() = runBlocking {
        events.upsertAll(listOf(ev("a", "2024-01-01"), ev("b", "2024-01-03"), ev("c", "2024-01-02"), ev("d", "2024-01-09", subject = 2)))
        // Subject 1 newest first is b, c, a; the limit 2 keeps b and c, and d belongs to subject
        // 2.
        assertEquals(listOf("b", "c"), events.observeRecentForSubject(1, 2).first().map { it.localId })
    }

    @Test fun eventsFilteredByType() = runBlocking {
        events.upsertAll(listOf(ev("a", "2024-01-01", type = "sleep"), ev("b", "2024-01-03"), ev("c", "2024-01-02", type = "sleep"),
            ev("d", "2024-01-05", subject = 2, type = "sleep")))
        // Only subject 1's sleep rows, newest first: c on 01-02, then a on 01-01.
        // latestForSubjectByType returns the first of these, or null when the subject has no event
        // of that type.
        assertEquals(listOf("c", "a"), events.observeRecentForSubjectByType(1, "sleep").first().map { it.localId })
        assertEquals("c", events.latestForSubjectByType(1, "sleep")?.localId)
        assertNull(events.latestForSubjectByType(1, "walk"))
    }

    @Test fun subjectsByDisplayNameIgnoringCaseAndFoundByServerId() = runBlocking {
        db.subjectDao().upsertAll(listOf(SubjectEntity(1, "Bob", null, null, null, null, null),
            SubjectEntity(2, "alice", null, null, null, null, null), SubjectEntity(3, "Carl", null, null, null, null, null)))
        // The order ignores case: a plain binary sort would put Bob and Carl ahead of alice.
        assertEquals(listOf("alice", "Bob", "Carl"), db.subjectDao().getAll().map { it.displayName })
        assertEquals("alice", db.subjectDao().observeOne(2).first()?.displayName)
    }

    @Test fun openIntervalsOfOneSubjectOldestStartFirst() = runBlocking {
        val dao = db.openIntervalDao()
        dao.upsertAll(listOf(oi("1:sleep", 1, "sleep", "2024-01-02T10"), oi("1:walk", 1, "walk", "2024-01-02T08"), oi("2:sleep", 2, "sleep", "2024-01-01")))
        // Oldest start first: walk at T08 precedes sleep at T10, and subject 2's interval is
        // excluded.
        assertEquals(listOf("1:walk", "1:sleep"), dao.observeForSubject(1).first().map { it.subjectEventKey })
    }

    @Test fun secondOpenIntervalOfSameSubjectAndTypeReplacesTheFirst() = runBlocking {
        val dao = db.openIntervalDao()
        dao.upsert(oi("old", 1, "sleep", "2024-01-01"))
        // The keys differ but subject and type match, so the second upsert evicts the first and
        // only one open interval per subject and type remains.
        dao.upsert(oi("new", 1, "sleep", "2024-01-02"))
        assertEquals(listOf("new"), dao.observeForSubject(1).first().map { it.subjectEventKey })
        assertEquals("2024-01-02", dao.findByType(1, "sleep")?.startedAt)
    }

    @Test fun pendingOpsPicksQueuedAndRetryOldestFirst() = runBlocking {
        val dao = db.pendingOpDao()
        listOf(op("q", "queued", 3), op("r", "retry", 1), op("d", "done", 0), op("f", "failed", 2), op("q2", "queued", 4, subject = 2))
            .forEach { dao.upsert(it) }
        // Only queued and retry count, ordered by time: r at 1, q at 3, q2 at 4. Done and failed
        // are skipped, and the argument 2 caps the list at two.
        assertEquals(listOf("r", "q", "q2"), dao.queued().map { it.opUuid })
        assertEquals(listOf("r", "q"), dao.queued(2).map { it.opUuid })
        assertEquals(listOf("q2"), dao.queuedForSubject(2).map { it.opUuid })
        // Once r is done it drops out of the picker, leaving only q for subject 1.
        dao.updateStatus("r", "done", null)
        assertEquals(listOf("q"), dao.queuedForSubject(1).map { it.opUuid })
    }

    @Test fun markSyncedSetsStateServerIdAndTime() = runBlocking {
        events.upsert(ev("a", "2024-01-01"))
        // Returns the number of rows changed, and changes only the state, server id and updated
        // time.
        assertEquals(1, events.markSynced("a", "synced", 55, "u1"))
        assertEquals(ev("a", "2024-01-01").copy(serverId = 55, syncState = "synced", updatedAt = "u1"), events.findByServerId(55))
    }

    @Test fun deleteByLocalIdLikeOnlyWithinSubject() = runBlocking {
        events.upsertAll(listOf(ev("tmp-1", "1"), ev("tmp-2", "2"), ev("keep", "3"), ev("tmp-3", "4", subject = 2)))
        // % in the LIKE pattern matches any suffix; the subject argument spares tmp-3 of subject
        // 2.
        assertEquals(2, events.deleteByLocalIdLike(1, "tmp-%"))
        assertEquals(listOf("keep"), events.observeRecentForSubject(1).first().map { it.localId })
        assertEquals(listOf("tmp-3"), events.observeRecentForSubject(2).first().map { it.localId })
    }

    @Test fun updateEditableFieldsKeepsIdentityAndMeta() = runBlocking {
        val old = ev("a", "2024-01-01").copy(serverId = 7, metaJson = "{\"k\":1}", noteText = "n")
        events.upsert(old)
        // Returns 1 for the changed row. Server id, type and meta are kept, while the null note is
        // written as null, not skipped.
        assertEquals(1, events.updateEditableFields("a", "bottle", "2024-01-02", "2024-01-03", 120.0, "ml", null, "dirty", "u1"))
        assertEquals(old.copy(eventSubtype = "bottle", startsAt = "2024-01-02", endsAt = "2024-01-03", amountValue = 120.0,
            amountUnit = "ml", noteText = null, syncState = "dirty", updatedAt = "u1"), events.findByLocalId("a"))
        // An unknown local id changes nothing and returns 0 instead of failing.
        assertEquals(0, events.updateEditableFields("zz", null, "x", null, null, null, null, "dirty", "u1"))
    }

    @Test fun flowEmitsAgainAfterWrite() = runBlocking {
        val seen = Channel<List<EventEntity>>(Channel.UNLIMITED)
        // Collects on IO in a child job so the test can write while the Flow is live; the
        // unlimited channel never suspends the collector.
        val job = launch(Dispatchers.IO) { events.observeRecentForSubject(1).collect { seen.send(it) } }
        withTimeout(10_000) {
            // Room emits the current empty result first, then again after the upsert.
            assertEquals(emptyList<EventEntity>(), seen.receive())
            events.upsert(ev("a", "2024-01-01"))
            assertEquals(listOf("a"), seen.receive().map { it.localId })
        }
        // The collector never ends on its own, and runBlocking waits for its children, so it must
        // be cancelled.
        job.cancel()
    }

    @Test fun growthOfOneSubjectNewestFirstUpToLimit() = runBlocking {
        val g = { id: String, at: String, s: Long -> GrowthEntity(id, null, s, at, 4.0, null, null, null, "local", "u0") }
        db.growthDao().upsertAll(listOf(g("a", "2024-01-01", 1), g("b", "2024-03-01", 1), g("c", "2024-02-01", 1), g("d", "2024-09-01", 2)))
        // Newest first for subject 1 is b (March) then c (February); the limit drops a, and d
        // belongs to subject 2.
        assertEquals(listOf("b", "c"), db.growthDao().observeRecentForSubject(1, 2).first().map { it.localId })
    }

    @Test fun syncStateKeepsOneCursorPerSubject() = runBlocking {
        db.syncStateDao().upsert(SyncStateEntity(1, "c1"))
        db.syncStateDao().upsert(SyncStateEntity(1, "c2"))
        // The second write for subject 1 replaces the cursor instead of adding a second row.
        assertEquals("c2", db.syncStateDao().get(1)?.cursor)
    }
}
