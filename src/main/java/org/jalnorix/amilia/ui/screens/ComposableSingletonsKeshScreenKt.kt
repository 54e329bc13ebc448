@file:Suppress("NAME_SHADOWING", "ktlint")

package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once, when the object first loads, so every caller gets the same instance
 * on each recomposition. None reads outside state, so the texts and spacing never change.
 */
internal object ComposableSingletonsKeshScreenKt {
	/**
	 * Content of the back button.
	 */
	public val buttonLambda: @Composable RowScope.() -> Unit = { Text("Назад") }

	/**
	 * Text for the additional question.
	 */
	public val dialogTitleLambda: @Composable () -> Unit = { Text("Допълнителен въпрос") }

	/**
	 * Example text for the additional question.
	 */
	public val dialogTextLambda: @Composable () -> Unit = { Text("Например: нормален ли е този ритъм?") }

	/**
	 * List item holding a 24 dp spacer.
	 */
	public val spacerLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
}
