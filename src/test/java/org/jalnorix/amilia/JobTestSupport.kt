package org.jalnorix.amilia

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.jalnorix.amilia.data.auth.authDataStore
import org.jalnorix.amilia.data.repo.AppContainer
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Answers the app's endpoints as the server (stubs/) does, for the seeded account with two
 * children: Мила (11, four months, an open sleep interval and a feeding today) and Борис (12, six years).
 * Each request is recorded in [hits] under a key: the amilia_api.php action ("login", "sync_push" …),
 * "life:<action>", "media:<action>", or the file name ("child_tracker_advice.php", "themes.json").
 * A test replaces an answer with `server.answers["login"] = { … }` (a Map/List is sent as JSON).
 */
class FakeServer : Dispatcher() {
    class Hit(val key: String, val body: String, val request: RecordedRequest) { fun json() = JSONObject(body) }
    val hits = CopyOnWriteArrayList<Hit>()
    fun bodies(key: String) = hits.filter { it.key == key }.map { it.json() }
    val now: String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    val today = now.take(10)
    var subjects = listOf(subject(11, "Мила", LocalDate.now().minusMonths(4)), subject(12, "Борис", LocalDate.now().minusYears(6)))
    var selected: Long? = 11
    val events = mutableMapOf<Long, List<Map<String, Any?>>>(
        11L to listOf(event(1, 11, "feeding", "$today 00:05:00", "bottle", 120.0, "ml", "Шише сутрин")),
        12L to listOf(event(2, 12, "walk", "$today 00:10:00", null, null, null, "Парка")))
    val intervals = mutableMapOf<String, Map<String, Any?>>("11:sleep" to
        mapOf("id" to 3, "subject_id" to 11L, "event_type" to "sleep", "started_at" to "$today 00:01:00", "meta" to mapOf("note_text" to "Заспа в количката")))
    private var nextId = 100L
    private val gson = Gson()

    fun subject(id: Long, name: String, birth: LocalDate) = mapOf("id" to id, "display_name" to name, "birth_date" to birth.toString())
    fun event(id: Long, sid: Long, type: String, at: String, subtype: String?, amount: Double?, unit: String?, note: String?) = mapOf(
        "id" to id, "subject_id" to sid, "event_type" to type, "event_subtype" to subtype, "starts_at" to at,
        "amount_value" to amount, "amount_unit" to unit, "note_text" to note, "updated_at" to now)
    fun bootstrap(token: String = "tok-1") = mapOf("ok" to true, "token" to token, "user" to mapOf("id" to 1, "email" to EMAIL),
        "subjects" to subjects, "selected_subject" to subjects.firstOrNull { it["id"] == selected },
        "snapshot" to subjects.firstOrNull { it["id"] == selected }?.let { s -> mapOf("subject" to s, "cursor" to "c0",
            "recent_events" to events[selected].orEmpty(), "open_intervals" to intervals.values.filter { it["subject_id"] == selected }) })
    private fun ack(sid: Long, op: JSONObject): Map<String, Any?> {
        val uuid = op.getString("op_uuid"); val type = op.optString("event_type"); val id = nextId++
        @Suppress("UNCHECKED_CAST") val echo = (gson.fromJson(op.toString(), Map::class.java) as Map<String, Any?>) + mapOf("id" to id, "local_id" to uuid, "subject_id" to sid, "updated_at" to now)
        val result = when (op.getString("action")) {
            "interval_start" -> mapOf("kind" to "open_interval", "open_interval" to (echo + mapOf("started_at" to op.optString("starts_at"), "meta" to mapOf("note_text" to op.optString("note_text"))))
                .also { intervals["$sid:$type"] = it })
            "growth_create" -> mapOf("kind" to "growth", "growth" to echo)
            "event_delete" -> mapOf("kind" to "deleted", "event_id" to op.optLong("event_id"))
            else -> mapOf("kind" to "event", "event" to (mapOf("starts_at" to (intervals.remove("$sid:$type")?.get("started_at") ?: now)) + echo))
        }
        return mapOf("ok" to true, "op_uuid" to uuid, "result" to result)
    }
    /** Child-life module records (contacts, expenses, documents, clothes …), kept like the server keeps them. */
    val records = CopyOnWriteArrayList<MutableMap<String, Any?>>()
    private fun life(h: Hit, action: String): Map<String, Any?> {
        val r = h.json(); val module = h.request.requestUrl?.queryParameter("module")
        val rec = if (action == "create") mutableMapOf<String, Any?>("id" to nextId++, "subject_id" to r.getLong("subject_id"), "module" to module,
            "starts_at" to now, "meta" to mapOf("source_screen" to module)).also { records += it } else records.first { it["id"] == r.getLong("id") }
        if (action == "delete") records -= rec else listOf("note_text", "starts_at").forEach { k -> if (r.has(k)) rec[k] = r.getString(k) }
        return mapOf("ok" to true, "subject_id" to rec["subject_id"], "module" to module, "action" to action, "record" to rec)
    }
    private val gallery = mapOf("ok" to true, "scope" to "tagged", "tagged_count" to 1, "candidate_count" to 0, "can_tag" to true,
        "items" to listOf(mapOf("rel_path" to "uploads/a.png", "url" to "http://127.0.0.1/media/a.png", "mime_type" to "image/png")))

    val answers = mutableMapOf<String, (Hit) -> Any?>(
        "login" to { h -> if (h.json().optString("email") == EMAIL && h.json().optString("password") == PASSWORD) bootstrap()
            else mapOf("ok" to false, "error" to "Грешен имейл или парола") },
        "bootstrap" to { bootstrap() },
        "select_subject" to { h -> selected = h.json().getLong("subject_id"); bootstrap() },
        "logout" to { mapOf("ok" to true) },
        "sync_push" to { h -> val sid = h.json().getLong("subject_id"); val ops = h.json().getJSONArray("ops")
            mapOf("ok" to true, "subject_id" to sid, "cursor" to "c1", "acks" to (0 until ops.length()).map { ack(sid, ops.getJSONObject(it)) }) },
        "sync_pull" to { h -> val sid = h.json().getLong("subject_id")
            mapOf("ok" to true, "subject_id" to sid, "cursor" to "c1", "changes" to mapOf("open_intervals" to intervals.values.filter { it["subject_id"] == sid })) },
        "life:list" to { h -> val q = h.request.requestUrl!!; mapOf("ok" to true, "module" to q.queryParameter("module"), "records" to
            records.filter { it["module"] == q.queryParameter("module") && it["subject_id"] == q.queryParameter("subject_id")?.toLong() }) },
        "life:create" to { life(it, "create") }, "life:update" to { life(it, "update") }, "life:delete" to { life(it, "delete") },
        "media:list" to { gallery }, "media:upload" to { gallery + ("item" to (gallery["items"] as List<*>)[0]) },
        "media:tag" to { mapOf("ok" to true, "action" to "tag") }, "media:untag" to { mapOf("ok" to true, "action" to "untag") },
        "child_tracker_advice.php" to { h -> mapOf("ok" to true, "answer" to "Отговор за ${h.json().optString("concern")}",
            "flags" to listOf("Сън"), "quick_replies" to listOf("Колко спа днес?")) },
        "themes.json" to { mapOf("themes" to listOf(mapOf("id" to "forest", "name" to "Гора", "file" to "forest.json"))) },
        "forest.json" to { mapOf("id" to "forest", "name" to "Гора", "modes" to mapOf("light" to mapOf("primary" to "#2E7D32"))) },
    )

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val file = url.pathSegments.last(); val action = url.queryParameter("action")
        val key = when (file) { "amilia_api.php" -> "$action"; "child_life_mobile_api.php" -> "life:$action"; "amilia_media_api.php" -> "media:$action"; else -> file }
        val hit = Hit(key, request.body.readUtf8(), request).also { hits += it }
        val answer = answers[key]?.invoke(hit) ?: return MockResponse().setResponseCode(404).setBody("""{"ok":false,"error":"Непознат адрес"}""")
        return answer as? MockResponse ?: reply(answer)
    }

    /** [answer] as a JSON response (to add a delay or a status code to it). */
    fun reply(answer: Any?): MockResponse = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(answer))

    companion object { const val EMAIL = "parent@example.com"; const val PASSWORD = "amilia123" }
}

/**
 * Base class of the job tests: a fresh [FakeServer] behind MockWebServer, the test WorkManager, a new
 * AppContainer pointed at it, an empty DataStore, then MainActivity through the Compose rule.
 * [openScreen] goes into the launch intent as extra_open_screen; [signedIn] logs in through the repository first.
 */
@RunWith(RobolectricTestRunner::class)
abstract class JobTestSupport(openScreen: String? = null, private val signedIn: Boolean = false) {
    val app: AmiliaApp = ApplicationProvider.getApplicationContext()
    val server = FakeServer()
    val mock = MockWebServer()
    val db get() = app.container.database

    private val setup = object : ExternalResource() {
        override fun before() {
            mock.dispatcher = server
            mock.start()
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            app.container = AppContainer(app, mock.url("/").toString(), mock.url("/fbp/storage/themes/").toString())
            runBlocking {
                app.authDataStore.edit { it.clear() }
                // A session as an earlier run left it: token, selection and the stored subjects.
                if (signedIn) app.container.repository.login(FakeServer.EMAIL, FakeServer.PASSWORD).getOrThrow()
            }
        }
        override fun after() {
            runCatching { db.close() }
            mock.shutdown()
        }
    }
    private val intent = Intent(app, MainActivity::class.java).apply { openScreen?.let { putExtra("extra_open_screen", it) } }
    val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(intent)) { r ->
        var a: MainActivity? = null
        r.scenario.onActivity { a = it }
        a!!
    }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(setup).around(compose)

    /** Whether the screen has a node with [text], scrolling the screen's list to it first if there is one. */
    fun shows(text: String, substring: Boolean = false): Boolean {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring)) }
        return compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits (real time: the repository works on Dispatchers.IO) until [shows] finds [text]. */
    fun waitUntilText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs, "\"$text\"") { shows(text, substring) }

    /** On a timeout, prints the screen's nodes and the requests the server got. */
    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", condition: () -> Boolean) = try {
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    } catch (e: Throwable) {
        println("Waited for $what; requests: ${server.hits.map { it.key }}")
        runCatching { println(compose.onRoot().printToString(Int.MAX_VALUE)) }
        throw e
    }

    /**
     * Clicks the clickable node with [text] on any screen, lazy list or scrolling column, once it
     * is enabled: a button disabled while the screen loads ignores the click.
     */
    fun press(text: String) {
        val node = hasText(text) and hasClickAction() and isEnabled()
        waitUntil(what = "enabled \"$text\"") {
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(node) }
            compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(node)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    fun gone(text: String) = waitUntil(what = "no \"$text\"") { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Scrolls the screen's list to the clickable node with [text] (if there is a list) and clicks it. */
    fun tap(text: String, substring: Boolean = false) {
        val node: SemanticsMatcher = hasText(text, substring) and hasClickAction()
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(node) }
        compose.onAllNodes(node)[0].performClick()
    }

    fun loginAs(email: String = FakeServer.EMAIL, password: String = FakeServer.PASSWORD) {
        waitUntilText("Имейл")
        compose.onNodeWithText("Имейл").performTextReplacement(email)
        compose.onNodeWithText("Парола").performTextReplacement(password)
        // Вход stays disabled until the stored session is read, and a click before that is ignored.
        waitUntil(what = "enabled \"Вход\"") { compose.onAllNodes(hasText("Вход") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("Вход")
        // A login starts a bootstrap whose snapshot replaces the open intervals: act only once it has landed.
        val vm = compose.activity.viewModel
        waitUntil(what = "the login's bootstrap") { vm.uiState.value.errorMessage != null || vm.bootstrapJob?.isCompleted == true }
    }

    /** Ops still queued for the server, oldest first. */
    fun queuedOps() = runBlocking { db.pendingOpDao().queued() }

    /** The subject's local events, newest first. */
    fun events(subjectId: Long = 11) = runBlocking { db.eventDao().observeRecentForSubject(subjectId).first() }
}
