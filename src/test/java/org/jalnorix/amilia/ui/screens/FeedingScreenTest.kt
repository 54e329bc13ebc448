/*
 * dateTimeOrNow pads a one-digit hour into the stored timestamp form and falls back to the current
 * time when either part does not parse. FeedingScreenTest renders FeedingScreen in a Compose rule
 * under Robolectric and records the values its save callback receives.
 */
package org.jalnorix.amilia.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.jalnorix.amilia.ui.RootUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class DateTimeOrNowTest {
    @Test fun unparsableDateTimeIsSentAsNow() {
        assertEquals("2024-03-05 07:30:00", dateTimeOrNow("2024-03-05", "7:30"))
        // Only the date is checked for the fallback, since the time part moves with the clock.
        assertTrue(dateTimeOrNow("x", "y").startsWith(currentDateInput() + " "))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedingScreenTest {
    private val rule = createComposeRule()
    // The app manifest does not name ComponentActivity, which the compose rule starts.
    private val register = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }
    /**
     * register is the outer rule, so ComponentActivity is added to the package manager before the
     * compose rule starts it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(register).around(rule)

    @Test fun feedingSubtypeTakesItsUnit() {
        var saved: List<String>? = null
        // The third argument is the save callback; it captures its five values so they can be
        // checked after the click.
        rule.setContent { FeedingScreen(RootUiState(), {}, { s, a, u, n, t -> saved = listOf(s, a, u, n, t) }, {}) }
        rule.onNodeWithText("Мляко").performClick()
        // Choosing "Пюре" must also move the unit away from milk's unit.
        rule.onNodeWithText("Пюре").performClick()
        // The save button may sit below the visible area, so it is scrolled into view before the
        // click.
        rule.onNodeWithText("Запази").performScrollTo().performClick()
        // Only the first four values are compared: subtype "puree", an empty amount, unit "g" and
        // an empty fourth value.
        assertEquals(listOf("puree", "", "g", ""), saved!!.take(4))
    }
}
