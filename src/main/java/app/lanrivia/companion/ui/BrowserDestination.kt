/*
 * Composable navigation destination that shows the browser screen, wiring its back action to pop
 * the navigation stack and its download action to sideloadFromUrl.
 */
package app.lanrivia.companion.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.lanrivia.companion.download.AppDownloader
import app.lanrivia.companion.ui.screens.BrowserScreen

@Composable
fun BrowserDestination(
    downloader: AppDownloader,
    context: Context,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Each download passes the URL and filename reported by the screen straight through, together
    // with the shared downloader and context.
    BrowserScreen(
        onBack = { navController.popBackStack() },
        onDownload = { url, filename -> sideloadFromUrl(downloader, context, url, filename) },
    )
}
