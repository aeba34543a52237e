package app.lanrivia.companion.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.lanrivia.companion.ui.UpdateCheckState
import app.lanrivia.companion.ui.components.UpdateBarAndDialog
import app.lanrivia.companion.ui.theme.tvFocusRing

/**
 * PIN entry: a field that takes focus first, a Connect action that shows [busy]
 * while the pairing runs, the [error] of the last attempt, a way to the browser and back, and the
 * version line with the update check.
 */
@Composable
fun PinEntryScreen(
    busy: Boolean,
    error: String?,
    appVersion: String,
    versionCode: Int,
    updateState: UpdateCheckState,
    onBack: () -> Unit,
    onSubmitPin: (String) -> Unit,
    onBrowseAll: () -> Unit,
    onCheckForUpdate: () -> Unit,
    onInstallUpdate: (UpdateCheckState.Available) -> Unit,
    onDismissUpdate: () -> Unit,
) {
    var pin by rememberSaveable { mutableStateOf("") }
    val pinFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { pinFocus.requestFocus() } }
    val submit = { if (!busy) onSubmitPin(pin) }

    Box(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)) {
        Column(
            modifier = Modifier.align(Alignment.Center).widthIn(max = 480.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Enter your store PIN", color = Color.White, style = MaterialTheme.typography.headlineMedium)
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it },
                label = { Text("PIN") },
                singleLine = true,
                enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(pinFocus)
                    .tvFocusRing(RoundedCornerShape(12.dp)),
            )
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
            }
            Button(
                onClick = submit,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().tvFocusRing(focusedScale = 1.03f),
            ) {
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.size(8.dp))
                    Text("Connecting…")
                } else {
                    Text("Connect")
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onBrowseAll, modifier = Modifier.tvFocusRing(focusedScale = 1.03f)) {
                    Text("Browse store")
                }
                OutlinedButton(onClick = onBack, modifier = Modifier.tvFocusRing(focusedScale = 1.03f)) {
                    Text("Back")
                }
            }
        }
        UpdateBarAndDialog(
            versionName = appVersion,
            versionCode = versionCode,
            state = updateState,
            onCheckForUpdates = onCheckForUpdate,
            onInstallUpdate = onInstallUpdate,
            onDismissUpdatePrompt = onDismissUpdate,
            modifier = Modifier.align(Alignment.BottomStart),
        )
    }
}
