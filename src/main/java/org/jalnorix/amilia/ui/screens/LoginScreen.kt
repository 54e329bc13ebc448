/*
 * Shows the sign-in form: email and password are held as local text state and are handed to
 * onLogin only when the button is pressed. Any earlier error is cleared through onDismissError
 * just before each attempt, and state.errorMessage is shown under the form. This screen decides
 * nothing about success; it only reflects state.isLoading and state.errorMessage coming from
 * RootUiState.
 */
package org.jalnorix.amilia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.jalnorix.amilia.ui.RootUiState

/**
 * Has no back button and no navigation of its own; what follows a login is decided by whoever
 * handles onLogin.
 */
@Composable
fun LoginScreen(
    state: RootUiState,
    onLogin: (String, String) -> Unit,
    onDismissError: () -> Unit,
) {
    // Both fields start empty and are kept in remember, so they are lost if the screen leaves the
    // composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Вход", style = MaterialTheme.typography.headlineSmall)
                // singleLine plus the email keyboard type keeps the value on one line; the text is
                // passed on as typed, without trimming.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Имейл") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                // PasswordVisualTransformation only masks what is drawn; the password state holds
                // the real characters passed to onLogin.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Парола") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // Disabled while a login (or the start-up load) runs, so one tap sends one request.
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isLoading,
                    onClick = { onDismissError(); onLogin(email, password) },
                    shape = trackerButtonShape(),
                    colors = trackerButtonColors(),
                    border = trackerButtonBorder(),
                ) { Text("Вход") }
                // The error stays visible until the next tap of the button clears it through
                // onDismissError.
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
