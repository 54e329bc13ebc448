/*
 * Shows the account's child profiles (subjects) for the user to pick one, or a help card when
 * there are none. Everything it shows comes from RootUiState, and it reports choices only through
 * the callbacks. Each button first calls onDismissError and then does its action (select or
 * logout), so an old error is cleared before the next step. Any errorMessage in the state is shown
 * under whichever branch is drawn.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.ui.RootUiState

/**
 * The screen keeps no state of its own, so a new RootUiState recomposes the whole screen. Top
 * alignment keeps the heading fixed while the content below changes.
 */
@Composable
fun SubjectPickerScreen(
    state: RootUiState,
    onSelectSubject: (Long) -> Unit,
    onLogout: () -> Unit,
    onDismissError: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Избери профил", style = MaterialTheme.typography.headlineSmall)
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Кой профил искаш да отвориш?",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(16.dp))

        // An empty subjects list is the only thing that selects the help branch. It means the
        // login worked but no child profile is available, so the user is pointed to the web portal
        // and offered a logout.
        if (state.subjects.isEmpty()) {
            TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = "Нямаш достъп до деца в момента",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "Приложението е логнато, но за този акаунт няма зареден текущ детски профил или няма разрешен достъп до нито едно дете.",
                    )
                    Text(
                        text = "Как да продължиш:",
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text("1. Отвори FamilyHub в браузър: https://portal.example/fbp")
                    Text("2. Влез със същия акаунт и отвори Child Tracker.")
                    Text("3. От ⚙ настройките добави дете или дай достъп до съществуващо дете.")
                    Text("4. Върни се тук и влез отново, ако профилът не се появи веднага.")
                    // onDismissError runs before onLogout, so the error text is cleared before the
                    // logout goes ahead.
                    Button(
                        onClick = {
                            onDismissError()
                            onLogout()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = trackerButtonShape(),
                        colors = trackerButtonColors(),
                        border = trackerButtonBorder()
                    ) {
                        Text("Изход")
                    }
                }
            }
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // No key is given, so rows are tracked by position. The row for the second subject
                // sends that subject's serverId, not its list index, to onSelectSubject.
                items(state.subjects) { subject ->
                    SubjectItem(
                        subject = subject,
                        onClick = {
                            onDismissError()
                            onSelectSubject(subject.serverId)
                        }
                    )
                }
            }
            // Logout (or a switch of account) stays reachable while children are listed.
            Spacer(modifier = Modifier.height(16.dp))
            // This button behaves like the one in the empty branch, with the same
            // dismiss-then-logout order and the same tracker styling. Its label comes from
            // logoutSwitch instead of an inline Text.
            Button(
                onClick = { onDismissError(); onLogout() },
                modifier = Modifier.fillMaxWidth(),
                shape = trackerButtonShape(),
                colors = trackerButtonColors(),
                border = trackerButtonBorder(),
                content = ComposableSingletonsSubjectPickerScreenKt.logoutSwitch
            )
        }

        // The error is drawn only when errorMessage is non-null, and under either branch. Pressing
        // any button here calls onDismissError, which clears it.
        state.errorMessage?.let {
            Spacer(modifier = Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}
