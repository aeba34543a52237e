/*
 * Shows the PIN entry screen over an optional remote splash image and wires its callbacks to back
 * navigation, the browser route, update checks and installs, and PIN submission. The caller owns
 * the busy, error and update states. The screen reads their current values, and the submit flow
 * writes them, so the UI follows each step. A submission runs in a main-thread coroutine in a
 * fixed order: pair, record the pairing, choose or build a store, fetch its catalog, then save and
 * navigate on success or show an error message on failure.
 */
package app.lanrivia.companion.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.lanrivia.companion.BuildConfig
import app.lanrivia.companion.CrashLog
import app.lanrivia.companion.data.InvalidPinException
import app.lanrivia.companion.data.RateLimitedException
import app.lanrivia.companion.data.SavedStore
import app.lanrivia.companion.data.StoreApi
import app.lanrivia.companion.data.StorePreferences
import app.lanrivia.companion.download.AppDownloader
import app.lanrivia.companion.ui.screens.PinEntryScreen
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Content of the PIN entry route: the splash background with the PIN entry screen on top.
@Composable
internal fun PinEntryComposable(
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    splashBackgroundUrl: String?,
    splashFallback: Painter,
    navController: NavHostController,
    scope: CoroutineScope,
    context: Context,
    api: StoreApi,
    preferences: StorePreferences,
    savedStores: State<List<SavedStore>?>,
    downloader: AppDownloader,
    pinBusy: MutableState<Boolean>,
    pinError: MutableState<String?>,
    updateState: MutableState<UpdateCheckState>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // With a null URL, no image is drawn and the Box holds only the screen; otherwise the
        // fallback painter shows while the image loads or if it fails.
        if (splashBackgroundUrl != null) {
            AsyncImage(
                model = splashBackgroundUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = splashFallback,
                error = splashFallback,
                fallback = splashFallback,
                contentScale = ContentScale.Crop,
            )
        }
        // Declared after the image, so it is drawn on top; dismissing an update resets the state
        // to Idle.
        PinEntryScreen(
            busy = pinBusy.value,
            error = pinError.value,
            appVersion = BuildConfig.VERSION_NAME,
            versionCode = BuildConfig.VERSION_CODE,
            updateState = updateState.value,
            onBack = { navController.popBackStack() },
            onSubmitPin = PinEntryHandler(
                scope, context, api, preferences, pinBusy, pinError, updateState, savedStores, navController,
            ),
            onBrowseAll = { navController.navigate(Routes.BROWSER) },
            onCheckForUpdate = { checkForUpdates(scope, api, updateState) },
            onInstallUpdate = { available -> installUpdate(updateState, downloader, context, available) },
            onDismissUpdate = { updateState.value = UpdateCheckState.Idle },
        )
    }
}

/**
 * The PIN submit logic, reached through [PinEntryHandler]: pairs, fetches the catalog, saves the
 * store and opens its catalog, with the busy state and the error text following the outcome.
 */
internal fun onPinEntered(
    scope: CoroutineScope,
    context: Context,
    api: StoreApi,
    prefs: StorePreferences,
    pinBusy: MutableState<Boolean>,
    pinError: MutableState<String?>,
    updateState: MutableState<UpdateCheckState>,
    savedStores: State<List<SavedStore>?>,
    navController: NavHostController,
    pin: String,
) {
    // Navigation must run on the main thread, whichever thread resumes the preference writes.
    scope.launch(Dispatchers.Main) {
        // Records how far a submission got before each risky step.
        CrashLog.stage(context, "pin:submit")
        // Busy is set and any earlier error cleared before the network calls, so the screen shows
        // progress and no stale message.
        pinBusy.value = true
        pinError.value = null
        // Pair first so the fetch carries the per-device token.
        val paired = api.pair(pin).getOrNull()
        // A failed pairing is not reported here: getOrNull turns it into null, and the flow still
        // tries the catalog, whose outcome alone decides the error shown.
        if (paired != null) {
            CrashLog.stage(context, "pin:prefs_write_begin")
            // The pairing is stored before the catalog fetch, so it is kept even if that fetch
            // fails; the logo is null when the pairing has no branding.
            prefs.recordPairing(
                pin = pin,
                deviceId = paired.deviceId,
                deviceToken = paired.deviceToken,
                tenantName = paired.tenant.name,
                logoUrl = paired.branding?.logoImageUrl,
            )
        }
        // An already saved store with the same PIN is reused as it is; otherwise a new one takes
        // the tenant name from the pairing (empty if pairing failed), lastOpenedAt 0 and possibly
        // null device id and token.
        val store = savedStores.value
            ?.firstOrNull { it.pin == pin }
            ?: SavedStore(
                pin = pin,
                tenantName = paired?.tenant?.name ?: "",
                lastOpenedAt = 0L,
                deviceId = paired?.deviceId,
                deviceToken = paired?.deviceToken,
            )
        // For a reused saved store, its stored device fields are sent, not the ones just returned
        // by pair.
        val result = api.fetchCatalog(store)
        // Cleared before the fold, so busy ends false on both success and failure.
        pinBusy.value = false
        // On failure, an InvalidPinException shows "Invalid PIN.", and any other error without a
        // message shows "Could not connect".
        result.fold(
            onSuccess = { catalog ->
                CrashLog.stage(context, "pin:catalog_ok")
                val tenantName = catalog.tenant.name
                val logoUrl = catalog.branding?.logoImageUrl
                prefs.upsertStore(pin, tenantName, logoUrl)
                CrashLog.stage(context, "pin:upsert_ok")
                navController.navigate(Routes.catalog(pin)) {
                    // Keeps the home entry but removes the routes above it, including this PIN
                    // route, so going back from the catalog lands on home.
                    popUpTo(Routes.HOME) { inclusive = false }
                }
            },
            onFailure = { error ->
                pinError.value = when (error) {
                    is InvalidPinException -> "Invalid PIN."
                    is RateLimitedException -> "Too many attempts. Wait a minute."
                    else -> error.message ?: "Could not connect"
                }
            },
        )
    }
}
