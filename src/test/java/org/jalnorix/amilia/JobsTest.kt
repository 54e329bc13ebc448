package org.jalnorix.amilia

import org.junit.Assert.assertEquals
import org.junit.Test

class JobsTest : JobTestSupport() {
    /** J1: the seeded account logs in and lands on Home; a wrong password shows the server's text. */
    @Test fun j1LoginWithEmailAndPassword() {
        loginAs(password = "грешна")
        waitUntilText("Грешен имейл или парола")
        assertEquals("грешна", server.bodies("login").single().getString("password"))
        loginAs()
        waitUntilText("Синхронизирай сега")
        waitUntilText("Мила")
    }
}
