/*
 * Drives the app end to end through its Compose screens against a scripted fake server: login,
 * choosing a child, automatic selection of a sole child, logout, the Home screen and back
 * navigation. Each test logs in through the shared support class, acts on visible text, then
 * checks the requests the server received, the locally queued sync ops or the stored events.
 * LaunchTargetJobTest starts with a stored session and a launch extra instead, so it skips login.
 */
package org.jalnorix.amilia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class JobsTest : JobTestSupport() {
    /**
     * Home counts as reached once the sync button's label is on screen, which it is only after
     * login and subject selection have finished.
     */
    private fun home() { loginAs(); waitUntilText("Синхронизирай сега") }

    /** The seeded account logs in and lands on Home; a wrong password shows the server's text. */
    @Test fun loginWithEmailAndPassword() {
        loginAs(password = "грешна")
        waitUntilText("Грешен имейл или парола")
        // The failed attempt must still send the typed password unchanged, and single() also
        // proves it went out exactly once.
        assertEquals("грешна", server.bodies("login").single().getString("password"))
        home()
        waitUntilText("Мила")
    }

    /** The picker lists both children; picking Борис opens his Home with his stage's tiles. */
    @Test fun pickAChild() {
        home()
        tap("Смяна на дете")
        waitUntilText("Избери профил")
        assertTrue(shows("Мила") && shows("Борис"))
        tap("Борис")
        waitUntilText("Присъствие, болест, такси и бележки")
        assertEquals(12L, server.bodies("select_subject").last().getLong("subject_id"))
    }

    /** With one child and none selected, the app selects it by itself (a slow, older bootstrap answer does not undo it). */
    @Test fun oneChildIsPickedByItself() {
        // Keeping only the first subject and clearing the server's selection is what makes the app
        // choose subject 11 by itself.
        server.subjects = server.subjects.take(1)
        server.selected = null
        // Holding the bootstrap headers back for two seconds lets the automatic selection finish
        // first; the single select_subject call with id 11 shows the late answer did not undo it.
        server.answers["bootstrap"] = { server.reply(server.bootstrap()).setHeadersDelay(2, TimeUnit.SECONDS) }
        home()
        waitUntilText("Шише сутрин", substring = true)
        assertEquals(11L, server.bodies("select_subject").single().getLong("subject_id"))
    }

    /** Logout from the picker ends the session on the server and returns to Login. */
    @Test fun logoutFromThePicker() {
        home()
        tap("Смяна на дете")
        tap("Изход", substring = true)
        waitUntilText("Имейл")
        // Exactly one logout request must reach the server, and it must carry the session token as
        // a Bearer header.
        assertEquals(listOf("Bearer tok-1"), server.hits.filter { it.key == "logout" }.map { it.request.getHeader("Authorization") })
    }

    /** Home shows the baby's modules, the open sleep with open/stop, today's summary, recent events, and syncs. */
    @Test fun homeScreen() {
        home()
        waitUntilText("Хранения днес: 1")
        assertTrue(shows("Памперс, къпане, крем") && !shows("Присъствие, болест, такси и бележки"))
        waitUntilText("Шише сутрин", substring = true)
        tap("Отвори")
        waitUntilText("Върви сън")
        tap("← Назад")
        tap("Стоп")
        // Stop may queue only interval_close; the events check then shows the local sleep already
        // has its end.
        waitUntil { queuedOps().map { it.actionName } == listOf("interval_close") }
        assertTrue(events().any { it.eventType == "sleep" && it.endsAt != null })
        tap("Синхронизирай сега")
        // Both conditions are needed: the pull proves a sync ran, and an empty queue proves the
        // queued close was pushed.
        waitUntil { server.hits.any { it.key == "sync_pull" } && queuedOps().isEmpty() }
        assertEquals("interval_close", server.bodies("sync_push").single().getJSONArray("ops").getJSONObject(0).getString("action"))
    }

    /** System back goes from a record screen to Home, and from Home to the picker. */
    @Test fun backNavigation() {
        home()
        tap("Мляко, пюре, каша, твърда")
        waitUntilText("Подтип")
        // The system back press goes through the activity's dispatcher on the UI thread, so the
        // app's own back handling runs.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitUntilText("Синхронизирай сега")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitUntilText("Избери профил")
    }
}

/** A cold start with a stored session and extra_open_screen=SLEEP opens the sleep screen. */
class LaunchTargetJobTest : JobTestSupport(openScreen = "SLEEP", signedIn = true) {
    @Test fun launchOpensTheScreen() {
        waitUntilText("Върви сън")
    }
}
