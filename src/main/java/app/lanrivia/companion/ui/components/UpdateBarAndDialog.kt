/*
 * Renders the app's version and an update-check control from one UpdateCheckState value, and
 * prompts when that state reports a newer version. UpdateBarAndDialog puts the version label
 * beside CheckForUpdatesButton, then passes the same state to UpdateAvailableDialog, so the
 * button, status text and dialog all stay in step. No composable here keeps its own state; user
 * actions leave through the callbacks.
 */
package app.lanrivia.companion.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import app.lanrivia.companion.ui.UpdateCheckState
import app.lanrivia.companion.ui.theme.tvFocusRing

/**
 * The "Version x.y.z" label + "Check for updates" button in one row,
 * plus the dialog for a newly available version.
 */
@Composable
fun UpdateBarAndDialog(
    versionName: String,
    versionCode: Int,
    state: UpdateCheckState,
    onCheckForUpdates: () -> Unit,
    onInstallUpdate: (UpdateCheckState.Available) -> Unit,
    onDismissUpdatePrompt: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Shows both identifiers, e.g. versionName 1.4.2 and versionCode 42 give "Version 1.4.2
        // (42)".
        Text(
            text = "Version $versionName ($versionCode)",
            color = Color.White,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodyMedium,
        )
        CheckForUpdatesButton(state, onCheckForUpdates)
    }

    // Called after the Row, not inside it. It draws nothing unless the state is Available, and
    // AlertDialog opens in its own window, so the row's layout is unaffected.
    UpdateAvailableDialog(state, onInstallUpdate, onDismissUpdatePrompt)
}

@Composable
fun CheckForUpdatesButton(
    state: UpdateCheckState,
    onCheckForUpdates: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled during Checking or Installing so a second check cannot start mid-check or
        // mid-download. Every other state, including Failed, leaves it enabled for a retry.
        Button(
            onClick = onCheckForUpdates,
            modifier = Modifier.tvFocusRing(focusedScale = 1.03f),
            enabled = state !is UpdateCheckState.Checking && state !is UpdateCheckState.Installing,
        ) {
            // While Checking, the label becomes a small spinner plus text, which stays until the
            // caller changes the state.
            if (state is UpdateCheckState.Checking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.size(8.dp))
                Text("Checking…")
            } else {
                Text("Check for updates")
            }
        }
        // The update status line.
        when {
            // Only UpToDate, Failed and Installing produce a status line. Other states, such as
            // Checking or Available, fall through and show nothing. Failed is matched by type so
            // its message can be read.
            state == UpdateCheckState.UpToDate -> Text(
                text = "✓ Up to date",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
            )
            state is UpdateCheckState.Failed -> Text(
                text = state.message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            state == UpdateCheckState.Installing -> Text(
                text = "Downloading update…",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Surfaces the available update: version, build, and release notes. */
@Composable
fun UpdateAvailableDialog(
    state: UpdateCheckState,
    onInstallUpdate: (UpdateCheckState.Available) -> Unit,
    onDismissUpdatePrompt: () -> Unit,
) {
    // The dialog exists only while the state is Available. The smart cast lets the lambdas read
    // its version fields and pass that same instance to onInstallUpdate.
    if (state is UpdateCheckState.Available) {
        // Back presses, taps outside and the Not now button all call onDismissUpdatePrompt.
        AlertDialog(
            onDismissRequest = onDismissUpdatePrompt,
            confirmButton = {
                Button(
                    onClick = { onInstallUpdate(state) },
                    modifier = Modifier.tvFocusRing(focusedScale = 1.03f),
                ) { Text("Install version ${state.versionName}") }
            },
            dismissButton = {
                TextButton(onClick = onDismissUpdatePrompt, modifier = Modifier.tvFocusRing(focusedScale = 1.03f)) {
                    Text("Not now")
                }
            },
            title = { Text("Update available") },
            text = {
                Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Version ${state.versionName} (build ${state.versionCode}) is available.")
                    // Null or blank notes skip both the spacer and the text, leaving no empty gap
                    // under the version line.
                    state.releaseNotes
                        ?.takeIf { it.isNotBlank() }
                        ?.let { notes ->
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = notes,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                }
            },
        )
    }
}
