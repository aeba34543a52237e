/*
 * Renders one cell of the apps grid by fetching the StoreApp at the given index, treating it as
 * busy when its id equals busyAppId, and drawing an AppCard with the shared download-count flag.
 */
package app.lanrivia.companion.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

internal class AppsGridItemContent(
    private val items: List<app.lanrivia.companion.data.StoreApp>,
    private val busyAppId: String?,
    private val showDownloadCounts: Boolean,
    private val onInstall: (app.lanrivia.companion.data.StoreApp) -> Unit,
    private val firstItemFocusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
            val app = items[index]
            val isBusy = busyAppId == app.id
            // The lambda is remembered per handler and app, so recompositions with the same pair
            // reuse one click lambda.
            val onClick = remember(onInstall, app) { { onInstall(app) } }
            AppCard(
                app,
                isBusy,
                showDownloadCounts,
                onClick,
                if (index == 0) firstItemFocusRequester else null,
            )
    }
}
