package org.jalnorix.amilia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class JobsTest : JobTestSupport() {
    private fun home() { loginAs(); waitUntilText("Синхронизирай сега") }

    /** J1: the seeded account logs in and lands on Home; a wrong password shows the server's text. */
    @Test fun j1LoginWithEmailAndPassword() {
        loginAs(password = "грешна")
        waitUntilText("Грешен имейл или парола")
        assertEquals("грешна", server.bodies("login").single().getString("password"))
        home()
        waitUntilText("Мила")
    }

    /** J2: the picker lists both children; picking Борис opens his Home with his stage's tiles. */
    @Test fun j2PickAChild() {
        home()
        tap("Смяна на дете")
        waitUntilText("Избери профил")
        assertTrue(shows("Мила") && shows("Борис"))
        tap("Борис")
        waitUntilText("Присъствие, болест, такси и бележки")
        assertEquals(12L, server.bodies("select_subject").last().getLong("subject_id"))
    }

    /** J2: with one child and none selected, the app selects it by itself (a slow, older bootstrap answer does not undo it). */
    @Test fun j2OneChildIsPickedByItself() {
        server.subjects = server.subjects.take(1)
        server.selected = null
        server.answers["bootstrap"] = { server.reply(server.bootstrap()).setHeadersDelay(2, TimeUnit.SECONDS) }
        home()
        waitUntilText("Шише сутрин", substring = true)
        assertEquals(11L, server.bodies("select_subject").single().getLong("subject_id"))
    }

    /** J2: logout from the picker ends the session on the server and returns to Login. */
    @Test fun j2LogoutFromThePicker() {
        home()
        tap("Смяна на дете")
        tap("Изход", substring = true)
        waitUntilText("Имейл")
        assertEquals(listOf("Bearer tok-1"), server.hits.filter { it.key == "logout" }.map { it.request.getHeader("Authorization") })
    }

    /** J3: Home shows the baby's modules, the open sleep with open/stop, today's summary, recent events, and syncs. */
    @Test fun j3Home() {
        home()
        waitUntilText("Хранения днес: 1")
        assertTrue(shows("Памперс, къпане, крем") && !shows("Присъствие, болест, такси и бележки"))
        waitUntilText("Шише сутрин", substring = true)
        tap("Отвори")
        waitUntilText("Върви сън")
        tap("← Назад")
        tap("Стоп")
        waitUntil { queuedOps().map { it.actionName } == listOf("interval_close") }
        assertTrue(events().any { it.eventType == "sleep" && it.endsAt != null })
        tap("Синхронизирай сега")
        waitUntil { server.hits.any { it.key == "sync_pull" } && queuedOps().isEmpty() }
        assertEquals("interval_close", server.bodies("sync_push").single().getJSONArray("ops").getJSONObject(0).getString("action"))
    }

    /** J30: system back goes from a record screen to Home, and from Home to the picker. */
    @Test fun j30BackNavigation() {
        home()
        tap("Мляко, пюре, каша, твърда")
        waitUntilText("Подтип")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitUntilText("Синхронизирай сега")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitUntilText("Избери профил")
    }
}

/** J29: a cold start with a stored session and extra_open_screen=SLEEP opens the sleep screen. */
class LaunchTargetJobTest : JobTestSupport(openScreen = "SLEEP", signedIn = true) {
    @Test fun j29LaunchOpensTheScreen() {
        waitUntilText("Върви сън")
    }
}
