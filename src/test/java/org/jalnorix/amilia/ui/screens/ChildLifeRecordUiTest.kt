/*
 * Checks the record helpers: amounts taken from event fields, labels that fall back to the raw
 * key, and time cleanup. The plain tests need no Android runtime, while childLifeRecordView runs
 * under Robolectric with a bare Application. Events come from the package-level event helper in
 * ScreenHelpersTest.
 */
package org.jalnorix.amilia.ui.screens

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

class ChildLifeRecordUiTest {
    @Test fun amountsComeFromTheEventFields() {
        assertEquals("12.5 ml", amountFromEventOrNote(event("feeding", "2024-03-05 08:00:00", amount = 12.5, unit = "ml")))
        assertEquals(7.0, amountNumber(event("note", "2024-03-05 08:00:00", amount = 7.0)), 0.0)
        // An amount written only inside the note text is not read, so a null amount gives 0.0.
        assertEquals(0.0, amountNumber(event("note", "2024-03-05 08:00:00", note = "Разход: обяд")), 0.0)
    }

    @Test fun labelsFallBackToTheRawKey() {
        // The key is trimmed before lookup, and an unknown key such as "swim_coach" is shown with
        // its underscore turned into a space and a capital first letter.
        assertEquals("Личен лекар", contactRoleLabel(" gp "))
        assertEquals("Swim coach", contactRoleLabel("swim_coach"))
        assertEquals("Такса градина", expenseCategoryLabel("kindergarten_fee"))
        assertEquals("08:30", cleanHistoryTime("2024-03-05 08:30:00"))
        // A value with no time part gives an empty string.
        assertEquals("", cleanHistoryTime("2024-03-05"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChildLifeRecordViewTest {
    @Test fun recordViewReadsMetaThenNote() {
        // The meta JSON holds name and phone while the note holds other values, which shows which
        // source each reader prefers.
        val contact = event("note", "2024-03-05 08:30:00", note = "Контакт: Иван\nТелефон: 0888", meta = """{"source_screen":"contacts","name":"Мария","phone":"0888 123"}""")
        val view = childLifeRecordView(contact)
        assertEquals("Мария", view.title)
        assertEquals("0888 123", view.subtitle)
        assertEquals("08:30", view.time)
        // noteOrMeta returns the note's "Телефон" line rather than the meta phone.
        assertEquals("0888", noteOrMeta(contact, "Телефон", "phone"))
        // Meta that is not JSON falls back to the "Контакт:" line of the note.
        assertEquals("Иван", childLifeRecordView(event("note", "2024-03-05 08:30:00", note = "Контакт: Иван", meta = "not json")).title)
    }
}
