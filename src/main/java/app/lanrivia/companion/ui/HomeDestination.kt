/*
 * Composable destination for the home screen. It reads the saved stores, build version and update
 * state, and turns each home-screen action into one of three things: a navigation call, a
 * preference write launched in the given scope, or a call to the shared update helpers. The caller
 * holds the update state, so checks, installs and dismissals all write into the same MutableState
 * the screen reads.
 */
package app.lanrivia.companion.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.lanrivia.companion.BuildConfig
import app.lanrivia.companion.data.SavedStore
import app.lanrivia.companion.data.StoreApi
import app.lanrivia.companion.data.StorePreferences
import app.lanrivia.companion.download.AppDownloader
import app.lanrivia.companion.ui.screens.HomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun HomeDestination(
    scope: CoroutineScope,
    prefs: StorePreferences,
    api: StoreApi,
    downloader: AppDownloader,
    context: Context,
    updateState: MutableState<UpdateCheckState>,
    savedStores: State<List<SavedStore>?>,
    pinError: MutableState<String?>,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // A null saved-store list is shown as an empty list. Adding a store clears pinError before
    // navigating, because that state is shared with the PIN flow. Dismissing the update prompt
    // resets the state to Idle.
    HomeScreen(
        savedStores = savedStores.value ?: emptyList(),
        versionName = BuildConfig.VERSION_NAME,
        versionCode = BuildConfig.VERSION_CODE,
        updateState = updateState.value,
        onAddStore = { pinError.value = null; navController.navigate(Routes.PIN) },
        onOpenBrowser = { navController.navigate(Routes.BROWSER) },
        onOpenStore = { navController.navigate(Routes.catalog(it.pin)) },
        onRemoveStore = { store -> scope.launch { prefs.removeStore(store.pin) } },
        onCheckForUpdates = { checkForUpdates(scope, api, updateState) },
        onInstallUpdate = { installUpdate(updateState, downloader, context, it) },
        onDismissUpdatePrompt = { updateState.value = UpdateCheckState.Idle },
    )
}
