/*
 * Supplies the content of the unlock button's row. The busy flag, fixed when the instance is
 * built, chooses between a progress spinner and a text label.
 */
package app.lanrivia.companion.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Unlock button label, replaced by a spinner while the unlock request is running.
internal class UnlockCodeButtonContent(private val busy: Boolean) {
        /**
         * To switch the content, the caller must build a new instance with a different busy value.
         */
        @Composable
        operator fun invoke(scope: RowScope) {
            if (busy) {
                // No progress value is passed, so the indicator is indeterminate and keeps
                // spinning while busy is true.
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Unlock")
            }
        }
    }
