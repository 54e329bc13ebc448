/*
 * Runs AmiliaRepository through the real AppContainer wiring against MockWebServer. Each test
 * enqueues canned JSON replies in the order the repository will request them, and calls one
 * repository method. It then checks the recorded requests, the Room tables and the auth flow.
 * Covered: login and bootstrap, local enqueue of a feeding, a sync of push then pull, a rejected
 * op, a module refresh, theme packages and the gallery.
 */
package org.jalnorix.amilia.data.repo

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AmiliaRepositoryTest {
    private val server = MockWebServer()
    private lateinit var container: AppContainer
    /**
     * Getters, because container is assigned only in setUp.
     */
    private val repo get() = container.repository
    private val db get() = container.database

    @Before fun setUp() {
        server.start()
        // Queued ops ask WorkManager for a sync; the test instance holds them without running them.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        // API and themes share the one mock server; themes get a /themes/ prefix so their requests
        // are told apart by path.
        container = AppContainer(ApplicationProvider.getApplicationContext(), server.url("/").toString(), server.url("/themes/").toString())
    }

    @After fun tearDown() {
        // The auth store's data outlives this container, so the session is cleared before the next
        // test builds a new one.
        runBlocking { repo.authStore.clear() }
        db.close()
        server.shutdown()
    }

    /**
     * MockWebServer answers in enqueue order, so reply calls must follow the order of the
     * repository's requests.
     */
    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Token tok and subject 7 produce the Bearer header checked in the sync test.
     */
    private fun signIn() = runBlocking { repo.authStore.saveSession("tok", 7) }

    private fun queuedFeeding(): String = runBlocking {
        repo.enqueueFeeding(7, "bottle", 120.0, "ml", "", "2024-05-01 10:00:00").getOrThrow()
        // single fails if subject 7 has any other queued op, so each test starts from exactly this
        // one.
        db.pendingOpDao().queuedForSubject(7).single().opUuid
    }

    @Test fun loginStoresSessionSubjectsAndSnapshot() = runBlocking {
        val subject = """{"id":7,"display_name":"Ани"}"""
        reply("""{"ok":true,"token":"t1","subjects":[$subject],"selected_subject":$subject,"snapshot":{"subject":$subject,
            "recent_events":[{"id":5,"subject_id":7,"event_type":"sleep","starts_at":"2024-05-01 08:00:00"}],"cursor":"c1"}}""")
        repo.login("a@b.c", "pw").getOrThrow()
        val auth = repo.authFlow.first()
        assertEquals("t1" to 7L, auth.token to auth.selectedSubjectId)
        assertEquals(listOf("Ани"), db.subjectDao().getAll().map { it.displayName })
        assertEquals(listOf(5L), repo.observeRecentEvents(7).first().map { it.serverId })
        assertEquals("c1", db.syncStateDao().get(7)?.cursor)
        // takeRequest gives the first recorded request, the login call, whose JSON body carries
        // the password.
        assertEquals("pw", JSONObject(server.takeRequest().body.readUtf8()).getString("password"))
    }

    @Test fun bootstrapKeepsTheLocalSelection() = runBlocking {
        repo.authStore.saveSession("tok", 12)
        reply("""{"ok":true,"subjects":[{"id":11,"display_name":"Ива"},{"id":12,"display_name":"Дани"}],"selected_subject":{"id":11,"display_name":"Ива"}}""")
        repo.bootstrap().getOrThrow()
        // The stored subject 12 wins over the server's selected_subject 11.
        assertEquals(12L, repo.authFlow.first().selectedSubjectId)
    }

    @Test fun wrongPasswordFailsWithServerText() = runBlocking {
        reply("""{"ok":false,"error":"Грешна парола"}""", 401)
        assertEquals("Грешна парола", repo.login("a@b.c", "x").exceptionOrNull()?.message)
        // The message comes from the body's error even with status 401, and no token is saved.
        assertEquals("", repo.authFlow.first().token)
    }

    @Test fun enqueuedFeedingWritesLocalRowAndPendingOp() = runBlocking {
        val opUuid = queuedFeeding()
        val row = repo.observeRecentEventsByType(7, "feeding", 10).first().single()
        assertEquals(listOf(opUuid, "pending", "bottle"), listOf(row.localId, row.syncState, row.eventSubtype))
        assertEquals("event_create", db.pendingOpDao().find(opUuid)?.actionName)
    }

    @Test fun syncNowPushesMarksSyncedAndPulls() = runBlocking {
        signIn()
        val opUuid = queuedFeeding()
        // The first reply answers the push and ties the op uuid to server id 55; the second
        // answers the pull, with event 56 and cursor c2.
        reply("""{"ok":true,"subject_id":7,"cursor":"c1","acks":[{"ok":true,"op_uuid":"$opUuid",
            "result":{"event":{"id":55,"subject_id":7,"event_type":"feeding","starts_at":"2024-05-01 10:00:00"}}}]}""")
        reply("""{"ok":true,"subject_id":7,"cursor":"c2","changes":{"events":[{"id":56,"subject_id":7,"event_type":"note","starts_at":"2024-05-01 11:00:00"}]}}""")
        assertTrue(repo.syncNow().isSuccess)
        val push = server.takeRequest()
        assertEquals("Bearer tok", push.getHeader("Authorization"))
        val op = JSONObject(push.body.readUtf8()).getJSONArray("ops").getJSONObject(0)
        assertEquals(listOf(opUuid, "event_create", "feeding", 120.0), listOf(op["op_uuid"], op["action"], op["event_type"], op["amount_value"]))
        // The second request is the pull, sent after the push.
        assertTrue(server.takeRequest().path!!.endsWith("action=sync_pull"))
        val row = db.eventDao().findByLocalId(opUuid)!!
        // The local row keeps the op uuid as its local id and gains server id 55.
        assertEquals(55L to "synced", row.serverId to row.syncState)
        assertEquals(56L, db.eventDao().findByServerId(56)?.serverId)
        assertTrue(db.pendingOpDao().queuedForSubject(7).isEmpty())
        assertEquals("c2", db.syncStateDao().get(7)?.cursor)
    }

    @Test fun rejectedOpStaysQueuedWithError() = runBlocking {
        signIn()
        val opUuid = queuedFeeding()
        reply("""{"ok":true,"subject_id":7,"cursor":"c1","acks":[{"ok":false,"op_uuid":"$opUuid","error":"bad op"}]}""")
        // The pull still runs after a rejected op, so it needs its own reply.
        reply("""{"ok":true,"subject_id":7,"cursor":"c1","changes":{}}""")
        repo.syncNow()
        val op = db.pendingOpDao().queuedForSubject(7).single()
        // The failed ack turns the op to retry with the server's error, so it is still picked as
        // queued.
        assertEquals(listOf("retry", "bad op"), listOf(op.status, op.lastError))
    }

    @Test fun moduleRefreshReplacesThatModulesRows() = runBlocking {
        signIn()
        fun row(localId: String) = EventEntity(localId, 1, 7, "note", null, "2024-01-01 00:00:00", null, null, null, "x", "{}", "synced", "")
        db.eventDao().upsertAll(listOf(row("cclm:contacts:1"), row("cclm:expenses:1")))
        reply("""{"ok":true,"records":[{"id":3,"subject_id":7,"module":"contacts","note_text":"Контакт: Ива","starts_at":"2024-05-01 09:00:00","meta":{"phone":"1"}}]}""")
        assertTrue(repo.refreshChildLifeMobileModule(7, "contacts").isSuccess)
        val rows = repo.observeRecentEvents(7).first().associateBy { it.localId }
        // The contacts row is replaced by cclm:contacts:3 from the reply, and the expenses row
        // stays.
        assertEquals(setOf("cclm:contacts:3", "cclm:expenses:1"), rows.keys)
        // The stored meta gains source_screen set to the module name.
        assertEquals("contacts", JSONObject(rows.getValue("cclm:contacts:3").metaJson).getString("source_screen"))
    }

    @Test fun appliedThemeIsStoredAndCleared() = runBlocking {
        reply("""{"modes":{}}""")
        assertTrue(repo.applyThemePackage(ThemePackageSummary("sea", "Море", "sea.json")).isSuccess)
        // The summary's file name is resolved against the theme base URL.
        assertEquals("/themes/sea.json", server.takeRequest().path)
        val auth = repo.authFlow.first()
        assertEquals(listOf("sea", "Море", """{"modes":{}}"""), listOf(auth.customThemeId, auth.customThemeName, auth.customThemeJson))
        repo.clearThemePackage()
        // Clearing leaves the theme JSON as an empty string.
        assertEquals("", repo.authFlow.first().customThemeJson)
    }

    @Test fun galleryLoadMapsResponse() = runBlocking {
        signIn()
        reply("""{"ok":true,"tagged_count":2,"candidate_count":5,"can_tag":true,"items":[{"rel_path":"7/a.jpg","url":"http://x/a.jpg"}]}""")
        val result = repo.loadGallery(7, "candidates").getOrThrow()
        assertEquals(listOf("candidates", 2, 5, true), listOf(result.scope, result.taggedCount, result.candidateCount, result.canTag))
        assertEquals("7/a.jpg", result.items.single().relPath)
        // The scope travels as a query parameter.
        assertTrue(server.takeRequest().path!!.contains("scope=candidates"))
    }
}
