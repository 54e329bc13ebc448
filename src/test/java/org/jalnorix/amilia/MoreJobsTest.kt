/*
 * Covers the cross-cutting screens: timeline edit and delete, the advice request, period insights,
 * the media gallery, settings, reminder settings, the ongoing-activity notification, the
 * background SyncWorker and error display for login and sync. Tests log in through home() with a
 * chosen subject, drive the UI by visible text, then check the fake server's hits and bodies, the
 * queued ops, or the auth state read through auth(). Some checks go directly to the activity's
 * view model (vm) to trigger a value the UI does not offer or to read the current error. The
 * failure tests swap one server answer and restore it, so a later request in the same test
 * succeeds.
 */
package org.jalnorix.amilia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.jalnorix.amilia.data.auth.ReminderSettings
import org.jalnorix.amilia.data.sync.SyncWorker
import org.jalnorix.amilia.notifications.OngoingActivityNotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MoreJobsTest : JobTestSupport() {
    /**
     * Blocks until the auth store's flow emits and returns that first value, so each call reads
     * the stored settings as they are now.
     */
    private fun auth() = runBlocking { app.container.repository.authStore.authFlow.first() }
    /**
     * A getter, so each use reads the view model of the activity running at that moment.
     */
    private val vm get() = compose.activity.viewModel

    /** Logs in with [subject] selected by the server and waits for Home. */
    private fun home(subject: Long = 11) {
        server.selected = subject
        loginAs()
        waitUntilText("Синхронизирай сега")
    }

    /** The calendar shows today's event; an edit queues event_update, a delete queues event_delete and drops the row. */
    @Test fun timelineEditAndDelete() {
        home()
        press("Хронология")
        // YearMonth.toString gives the year-month form the calendar header shows for the current
        // month.
        waitUntilText(YearMonth.now().toString())
        waitUntilText("Шише сутрин")
        // A cancelled edit is dropped: the form opens again with the stored note.
        press("...")
        press("Редактирай")
        compose.onNode(hasSetTextAction() and hasText("Шише сутрин")).performTextReplacement("Отказана бележка")
        press("Отказ")
        press("...")
        press("Редактирай")
        compose.onNode(hasSetTextAction() and hasText("Шише сутрин")).performTextReplacement("Шише вечер")
        press("Запази")
        waitUntilText("Шише вечер")
        // The edited row shows before its event_update is queued: wait for the op.
        waitUntil(what = "event_update") { queuedOps().isNotEmpty() }
        val update = queuedOps().single()
        assertEquals("event_update", update.actionName)
        // The seeded event has id 1, and the payload must carry both that id and the new note.
        assertTrue(update.payloadJson, update.payloadJson.contains("\"event_id\":1") && update.payloadJson.contains("Шише вечер"))
        press("...")
        press("Изтрий")
        // The first press opens the delete action and the second confirms it in the prompt.
        press("Изтрий")
        waitUntilText("Нямаш записи още")
        // The delete is queued after the update rather than replacing it, and the local event list
        // is empty afterwards.
        assertEquals(listOf("event_update", "event_delete"), queuedOps().map { it.actionName })
        assertTrue(events().isEmpty())
    }

    /** Editing the note of a sleep that has no end yet leaves it without an end. */
    @Test fun timelineEditKeepsAnOpenEnd() {
        // A sleep event starting just after midnight with a null end, so it is still open.
        server.events[11L] = listOf(server.event(5, 11, "sleep", "${server.today} 00:02:00", null, null, null, "Дрямка"))
        home()
        press("Хронология")
        waitUntilText("Дрямка")
        press("...")
        press("Редактирай")
        compose.onNode(hasSetTextAction() and hasText("Дрямка")).performTextReplacement("Дрямка в колата")
        press("Запази")
        waitUntil(what = "event_update") { queuedOps().isNotEmpty() }
        // Leaving ends_at out of the update payload is what keeps the server from closing the
        // sleep.
        assertFalse(queuedOps().single().payloadJson.contains("ends_at"))
        assertEquals(null, events().single().endsAt)
    }

    /** Concern, period and question go with the advice request; the answer and flags show; a quick question asks too. */
    @Test fun keshAdvice() {
        home(12)
        press("Въпрос за детето")
        press("Режим")
        press("Сън")
        press("14")
        // Scrolling to the question field is tried but allowed to fail, for when no scrollable
        // container can reach it.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasSetTextAction()) }
        compose.onNode(hasSetTextAction()).performTextReplacement("Спи ли достатъчно?")
        press("Питай Кеш")
        waitUntilText("Отговор за sleep")
        waitUntilText("• Сън")
        val asked = server.bodies("child_tracker_advice.php").single()
        // The chosen concern, period and subject are sent as their own fields: sleep, 14 days and
        // subject 12.
        assertEquals(listOf("sleep", 14, 12), listOf(asked["concern"], asked["period_days"], asked["subject_id"]))
        // The typed question comes first, and the child's context is appended after a blank line.
        assertTrue(asked.getString("question").startsWith("Спи ли достатъчно?\n\nДете: Борис"))
        // A quick question is sent as a second advice request without the form.
        press("Колко спа днес?")
        waitUntil { server.bodies("child_tracker_advice.php").size == 2 }
        assertTrue(server.bodies("child_tracker_advice.php")[1].getString("question").startsWith("Колко спа днес?"))
    }

    /** The period summary and the day trends come from the events; "1 ден" narrows them to today. */
    @Test fun insightsPeriods() {
        val earlier = LocalDate.now().minusDays(3)
        // Two walks: today 00:10–00:40 is 30 minutes and three days back 10:00–11:00 is 60
        // minutes, so the summary is 2 walks and 90 minutes, shown as 1 hour 30 minutes.
        server.events[12] = listOf(
            server.event(2, 12, "walk", "${server.today} 00:10:00", null, null, null, null) + ("ends_at" to "${server.today} 00:40:00"),
            server.event(4, 12, "walk", "$earlier 10:00:00", null, null, null, null) + ("ends_at" to "$earlier 11:00:00"))
        home(12)
        press("Присъствие, разходи, здраве")
        waitUntilText("Разходки: 2 · 1ч 30м")
        // Trend rows are labelled by the last two characters of the ISO date, the day of the
        // month, followed by the minutes.
        waitUntilText("${server.today.takeLast(2)}: 30")
        waitUntilText("${earlier.toString().takeLast(2)}: 60")
        press("1 ден")
        // The one-day period keeps only today's 30-minute walk, and the earlier day's row
        // disappears.
        waitUntilText("Разходки: 1 · 30м")
        gone("${earlier.toString().takeLast(2)}: 60")
    }

    /** Both lists with counts; tag/untag send rel_path and reload; a picked file is uploaded; share hands the file on. */
    @Test fun gallery() {
        val tagged = mutableListOf("a.png")
        val candidates = mutableListOf("b.png")
        fun item(name: String) = mapOf("rel_path" to "uploads/$name", "url" to mock.url("/media/$name").toString(), "mime_type" to "image/png")
        // The form-encoded body carries rel_path with the slash escaped as %2F; the name after it
        // is moved from one list to the other.
        fun move(hit: FakeServer.Hit, from: MutableList<String>, to: MutableList<String>) =
            hit.body.substringAfter("rel_path=uploads%2F").let { from -= it; to += it; mapOf("ok" to true) }
        // The scope query parameter picks which list is returned, while both counts are always
        // sent so both tab labels can show them.
        server.answers["media:list"] = { h -> val scope = h.request.requestUrl!!.queryParameter("scope")
            mapOf("ok" to true, "scope" to scope, "tagged_count" to tagged.size, "candidate_count" to candidates.size, "can_tag" to true,
                "items" to (if (scope == "candidates") candidates else tagged).map(::item)) }
        server.answers["media:tag"] = { move(it, candidates, tagged) }
        server.answers["media:untag"] = { move(it, tagged, candidates) }
        server.answers["media:upload"] = { tagged += "pick.png"; mapOf("ok" to true) }
        // After the tag and untag, b.png is the only tagged item the server already had, and this
        // answer gives its media URL a body for the share step to fetch.
        server.answers["b.png"] = { MockResponse().setBody("PNG") }
        home(12)
        press("Снимки и моменти")
        waitUntilText("За тагване (1)")
        press("За тагване (1)")
        press("Тагни детето")
        waitUntilText("С детето (2)")
        press("С детето (2)")
        press("Махни тага")
        waitUntilText("С детето (1)")
        // Tag must have sent b.png and untag a.png, each exactly once.
        assertEquals(listOf("b.png", "a.png"), listOf("media:tag", "media:untag").map { k -> server.hits.single { it.key == k }.body.substringAfter("uploads%2F") })

        press("Качи снимка")
        val activity = compose.activity
        // Upload starts a GET_CONTENT picker for a result; the test answers it with a file URI
        // from the cache directory.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val file = File(app.cacheDir, "pick.png").apply { writeText("PNG") }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The upload answer adds the file to the tagged list, so the reloaded count going back to
        // 2 proves the list was fetched again.
        waitUntilText("С детето (2)")
        assertTrue(server.hits.single { it.key == "media:upload" }.body.contains("filename=\"pick.png\""))

        press("Сподели")
        var chooser: Intent? = null
        // Drains the activities started so far until one is a chooser; the sequence ends when
        // Robolectric has none left, so the wait repeats until the share has started.
        waitUntil { chooser = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; chooser != null }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared stream must be a content URI from the app's FileProvider authority, not a raw
        // file path.
        assertEquals("org.jalnorix.amilia.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
    }

    /** Theme mode stored; skins refresh/apply/reset; a module switch hides its Home tile; sync; profiles; logout. */
    @Test fun settings() {
        home()
        press("Настройки")
        waitUntilText("Гора")
        press("Тъмна")
        waitUntil { auth().themeMode == "dark" }
        press("Обнови")
        // Two fetches of the theme list: one when Settings opens and one from the refresh.
        waitUntil { server.hits.count { it.key == "themes.json" } == 2 }
        press("Приложи")
        waitUntilText("Активен: Гора")
        // The applied skin is stored as JSON holding its colours.
        assertTrue(auth().customThemeJson.contains("#2E7D32"))
        press("Нулирай")
        waitUntilText("Активен: Стандартен изглед")
        // Reset stores an empty string rather than keeping the last skin.
        assertEquals("", auth().customThemeJson)
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        // Module switches are stored as subject id, module key and 0 for off, so the first switch
        // turns off feeding for subject 11.
        waitUntil { auth().childModulePrefs == "11:feeding=0" }
        val pulls = server.hits.count { it.key == "sync_pull" }
        press("Синхронизирай сега")
        // Counting pulls before and after shows the button started exactly one new pull.
        waitUntil { server.hits.count { it.key == "sync_pull" } == pulls + 1 }
        press("Профили")
        press("Мила")
        waitUntilText("Старт / стоп на интервал")
        // Once the profile is picked again, Home lacks the feeding tile that the switch turned
        // off.
        assertTrue(compose.onAllNodesWithText("Мляко, пюре, каша, твърда").fetchSemanticsNodes().isEmpty())
        press("Настройки")
        press("Изход")
        waitUntilText("Имейл")
        // Logout from Settings sends exactly one logout request.
        assertEquals(1, server.hits.count { it.key == "logout" })
    }

    /** The feeding switch and interval of the Notifications screen are stored; an interval out of range is clamped. */
    @Test fun reminderSettings() {
        home()
        press("Настройки")
        press("Известия")
        waitUntilText("Месечинка")
        // The first toggleable node is the feeding switch; turning it on and picking 4 hours
        // stores both values together.
        compose.onAllNodes(isToggleable())[0].performClick()
        press("4ч")
        waitUntilText("Напомняне през 4 ч.", substring = true)
        waitUntil { auth().reminderSettings == ReminderSettings(feedingEnabled = true, feedingIntervalHours = 4) }
        // 24 is set through the view model because the screen offers no such choice; it is stored
        // clamped to 12 hours.
        vm.setSleepReminderIntervalHours(24)
        waitUntilText("Напомняне през 12 ч.", substring = true)
        assertEquals(12, auth().reminderSettings.sleepIntervalHours)
    }

    /** The open sleep is shown with View, which opens Sleep, and Stop (Stop itself: OngoingActivityNotificationServiceTest). */
    @Test fun ongoingNotificationActions() {
        home()
        // The service is created after login, so it can show the open sleep from the seeded data
        // in its foreground notification.
        val service = Robolectric.buildService(OngoingActivityNotificationService::class.java).create()
        waitUntil { shadowOf(service.get()).lastForegroundNotification != null }
        val actions = shadowOf(service.get()).lastForegroundNotification.actions
        assertEquals(listOf("Преглед", "Стоп"), actions.map { it.title.toString() })
        // View opens the app with extra_open_screen set to SLEEP, and Stop carries the event type
        // of the open activity.
        assertEquals("SLEEP", shadowOf(actions[0].actionIntent).savedIntent.getStringExtra("extra_open_screen"))
        assertEquals("sleep", shadowOf(actions[1].actionIntent).savedIntent.getStringExtra(OngoingActivityNotificationService.EXTRA_EVENT_TYPE))
        service.destroy()
    }

    /** The SyncWorker pulls the server's changes and Home shows them (the push: SyncWorkerTest). */
    @Test fun syncWorkerPullsChanges() {
        home()
        // The pull answers with a new cursor and a health event, which must reach Home through the
        // worker alone.
        server.answers["sync_pull"] = { mapOf("ok" to true, "subject_id" to 11, "cursor" to "c2", "changes" to mapOf("events" to
            listOf(server.event(7, 11, "health", "${server.today} 00:20:00", null, null, null, "Температура 38")))) }
        // doWork runs straight away on a test worker, with no WorkManager scheduling.
        val result = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        waitUntilText("Температура 38", substring = true)
    }

    /** Server down at login: HTTP 500 shows its text and a later login still works. */
    @Test fun loginServerErrorIsShown() {
        // The working login answer is kept so it can be put back once the failure has been seen.
        val login = server.answers.getValue("login")
        server.answers["login"] = { MockResponse().setResponseCode(500).setBody("down") }
        loginAs()
        waitUntilText("HTTP 500", substring = true)
        server.answers["login"] = login
        loginAs()
        waitUntilText("Синхронизирай сега")
    }

    /** Connection lost during sync: the error is shown on Home, and the next sync clears it. */
    @Test fun syncConnectionLostIsShown() {
        home()
        val pull = server.answers.getValue("sync_pull")
        // The connection drops before any response, so the sync fails with a transport error
        // instead of an HTTP status.
        server.answers["sync_pull"] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        press("Синхронизирай сега")
        waitUntil { vm.uiState.value.errorMessage != null }
        val error = vm.uiState.value.errorMessage!!
        // The same error text that the view model holds must appear on screen.
        waitUntilText(error)
        server.answers["sync_pull"] = pull
        press("Синхронизирай сега")
        // A successful sync clears the shown error.
        gone(error)
        waitUntilText("Синхронизирай сега")
    }
}
