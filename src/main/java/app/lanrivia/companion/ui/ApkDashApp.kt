/*
 * Builds the app's root Compose screen and the coroutine helpers its screens call to check for
 * updates, load a store's catalog, unlock categories and install APKs. ApkDashApp creates the API
 * client, preferences and downloader once and holds every screen's state as MutableState objects.
 * It passes those same objects to the NavHost destinations, which hand them on to the helpers;
 * each helper launches on the given scope and writes its results back into the states, so the UI
 * recomposes. On launch the app waits for the saved stores to load, then navigates once to PIN
 * entry or the first store's catalog, while a splash overlay covers the screen for 1.5 seconds.
 * Catalog, unlock and install requests first look up the saved store by PIN and, depending on the
 * helper, pair the device or drop a rejected token and retry once.
 */
package app.lanrivia.companion.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.lanrivia.companion.BuildConfig
import app.lanrivia.companion.R
import app.lanrivia.companion.data.Branding
import app.lanrivia.companion.data.CustomHome
import app.lanrivia.companion.data.DeviceTokenRejectedException
import app.lanrivia.companion.data.InvalidPinException
import app.lanrivia.companion.data.RateLimitedException
import app.lanrivia.companion.data.SavedStore
import app.lanrivia.companion.data.StoreApi
import app.lanrivia.companion.data.StoreApp
import app.lanrivia.companion.data.StoreSection
import app.lanrivia.companion.data.StorePreferences
import app.lanrivia.companion.data.WrongUnlockCodeException
import app.lanrivia.companion.download.AppDownloader
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Treats a blank URL or an un-substituted `__…__` placeholder as absent, so
 * `AsyncImage` never tries to load it.
 */
internal fun bakedUrl(raw: String): String? =
    raw.takeIf { it.isNotBlank() && !it.startsWith("__") }

/**
 * Root composable that owns all shared state and routing. The state holders are remembered, not
 * saved, so apart from hasAutoRedirected they are recreated with fresh values after a
 * configuration change.
 */
@Composable
fun ApkDashApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept by remember so recomposition reuses one StoreApi, one StorePreferences and one
    // AppDownloader instead of building new ones on every pass.
    val api = remember { StoreApi() }
    val preferences = remember { StorePreferences(context) }
    // The application context is given to the downloader so it does not hold the activity context.
    val downloader = remember { AppDownloader(context.applicationContext) }
    // The initial null marks "not loaded yet", which the redirect effect below tells apart from an
    // empty list meaning "no stores saved".
    val savedStoresState = preferences.savedStores.collectAsState(initial = null)
    // Screens and helpers get savedStoresState itself rather than this delegated value, so they
    // read the current list when they run instead of a value captured earlier.
    val savedStores by savedStoresState
    val recentSearches = preferences.recentSearches.collectAsState(initial = emptyList())
    val navController = rememberNavController()

    // One-shot auto-redirect; saved so it is not repeated after a configuration change.
    var hasAutoRedirected by rememberSaveable { mutableStateOf(false) }

    // --- PIN screen state ---
    val pinBusy = remember { mutableStateOf(false) }
    // Shared by the home destination and the PIN screen, so an error set on one can still be shown
    // after navigating.
    val pinError = remember { mutableStateOf<String?>(null) }

    // --- Catalog screen state ---
    val catalogLoading = remember { mutableStateOf(false) }
    val catalogError = remember { mutableStateOf<String?>(null) }
    val catalogSections = remember { mutableStateOf<List<StoreSection>>(emptyList()) }
    val catalogUncategorized = remember { mutableStateOf<List<StoreApp>>(emptyList()) }
    val catalogTenantName = remember { mutableStateOf("") }
    // PIN of the most recent catalog load; loadCatalog compares it with the requested PIN to
    // decide whether to forget unlocked sections.
    val lastCatalogPin = remember { mutableStateOf<String?>(null) }
    val catalogBranding = remember { mutableStateOf<Branding?>(null) }
    // Reset by loadCatalog on every load and refilled from the fetched catalog.
    val catalogCustomHome = remember { mutableStateOf<CustomHome?>(null) }
    // Set once the custom home has been left for the catalog; each catalog load clears it.
    val customHomeEntered = remember { mutableStateOf(false) }
    // Category id mapped to the apps returned by unlockCategory; a repeated unlock of the same id
    // replaces its entry.
    val unlockedSections = remember { mutableStateOf<Map<String, List<StoreApp>>>(emptyMap()) }
    val unlockBusy = remember { mutableStateOf(false) }
    val unlockError = remember { mutableStateOf<String?>(null) }
    // Defaults to true and is set back to true by loadCatalog before every fetch, until the
    // catalog supplies its own value.
    val catalogShowDownloadCounts = remember { mutableStateOf(true) }

    // --- Install state (catalog) ---
    val busyAppId = remember { mutableStateOf<String?>(null) }

    // --- Update nudge state ---
    val updateState = remember { mutableStateOf<UpdateCheckState>(UpdateCheckState.Idle) }

    // --- Splash overlay ---
    var showSplash by remember { mutableStateOf(true) }

    // Once the saved stores have loaded, go straight to the first store's catalog,
    // or to PIN entry when no store has been saved yet.
    LaunchedEffect(savedStores) {
        // While the flow has not emitted yet the effect just returns, and it runs again when
        // savedStores changes.
        val stores = savedStores ?: return@LaunchedEffect
        if (hasAutoRedirected) return@LaunchedEffect
        // Set before navigating so later emissions, such as the one caused by upsertStore after a
        // catalog load, do not navigate a second time.
        hasAutoRedirected = true
        if (stores.isEmpty()) {
            navController.navigate(Routes.PIN)
        } else {
            // With saved stores A (pin "1234") and B, this opens the catalog for "1234"; only the
            // first entry is used.
            navController.navigate(Routes.catalog(stores.first().pin))
        }
    }

    // Silent update check, once on launch.
    LaunchedEffect(Unit) {
        // Silent, so updateState stays Idle unless a newer version is found.
        checkForUpdates(scope, api, updateState, silent = true)
    }

    // Dismiss the splash after a short delay so it never shows indefinitely.
    LaunchedEffect(Unit) {
        // 1500 ms, after which the splash is removed whatever the navigation state is.
        delay(1500)
        showSplash = false
    }

    // Both literals are non-blank and do not start with "__", so bakedUrl returns them as given
    // and the remote images are used.
    val splashBgUrl = bakedUrl("https://assets.example/backgrounds/splash-background.png?v=45")
    val backgroundUrl = bakedUrl("https://assets.example/backgrounds/background.png?v=45")

    // The bundled resource stays as loading placeholder/error fallback so connectivity
    // problems never leave the app with no background at all.
    val bundledBackground = painterResource(id = R.drawable.app_background)
    val bundledSplash = painterResource(id = R.drawable.splash_background)

    // Children are drawn in order: background first, the NavHost over it, and the splash last so
    // it covers everything.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (backgroundUrl != null) {
            AsyncImage(
                model = backgroundUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = bundledBackground,
                error = bundledBackground,
                fallback = bundledBackground,
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = bundledBackground,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        // HOME is only the starting point; the redirect effect above moves on from it once the
        // stores load.
        NavHost(
            navController = navController,
            startDestination = Routes.HOME,
        ) {
        // The lambda receiver passed as this is the destination's AnimatedContentScope; the back
        // stack entry carries the route arguments.
        composable(Routes.HOME) { backStackEntry ->
            HomeDestination(
                scope, preferences, api, downloader, context, updateState, savedStoresState, pinError,
                navController, this, backStackEntry,
            )
        }

        composable(Routes.BROWSER) { backStackEntry ->
            BrowserDestination(downloader, context, navController, this, backStackEntry)
        }

        composable(Routes.PIN) { backStackEntry ->
            PinEntryComposable(
                this, backStackEntry, splashBgUrl, bundledSplash, navController, scope, context, api,
                preferences, savedStoresState, downloader, pinBusy, pinError, updateState,
            )
        }

        // A new CatalogRouteContent is built on each recomposition of this destination, but it
        // wraps the same remembered state objects, so no state is lost.
        composable(Routes.CATALOG) { backStackEntry ->
            val route = CatalogRouteContent(
                context, scope, api, preferences, savedStoresState, customHomeEntered, catalogLoading,
                catalogError, lastCatalogPin, unlockedSections, catalogBranding, catalogCustomHome,
                catalogShowDownloadCounts, catalogSections, catalogUncategorized, catalogTenantName,
                bundledBackground, navController, downloader, busyAppId, unlockBusy, unlockError,
                recentSearches,
            )
            // Content is called with route as its receiver.
            with(route) { Content(backStackEntry) }
        }
        }

        // Stays on top of the NavHost until the delay effect sets showSplash to false.
        if (showSplash) {
            SplashOverlay(splashBgUrl, bundledSplash)
        }
    }
}

/**
 * Fetches the update manifest on scope and maps it to a state. A null manifest or a versionCode
 * not above BuildConfig.VERSION_CODE gives UpToDate, and a fetch failure gives Failed. For
 * example, with installed code 41, a manifest code of 42 gives Available and 41 gives UpToDate. A
 * non-silent check shows Checking first.
 */
fun checkForUpdates(
    scope: CoroutineScope,
    api: StoreApi,
    updateCheck: MutableState<UpdateCheckState>,
    silent: Boolean = false,
) {
    // The delegated local writes straight through to the caller's MutableState, so the UI sees
    // each change.
    var updateState by updateCheck
    scope.launch {
        if (!silent) updateState = UpdateCheckState.Checking
        val result = api.fetchUpdateManifest()
        val newState = result.fold(
            onSuccess = { manifest ->
                if (manifest == null) {
                    UpdateCheckState.UpToDate
                } else if (manifest.versionCode > BuildConfig.VERSION_CODE) {
                    UpdateCheckState.Available(
                        versionName = manifest.versionName,
                        versionCode = manifest.versionCode,
                        releaseNotes = manifest.releaseNotes,
                        downloadUrl = manifest.downloadUrl,
                    )
                } else {
                    UpdateCheckState.UpToDate
                }
            },
            onFailure = { error ->
                UpdateCheckState.Failed(error.message ?: "Could not check for updates")
            },
        )
        // A silent check only surfaces an available update, never "up to date" or a failure.
        if (silent && newState !is UpdateCheckState.Available) return@launch
        // Reached for every non-silent outcome, replacing Checking.
        updateState = newState
    }
}

/**
 * Sets Installing right away and starts the download. The completion callback gets an installer
 * intent, or null when the download failed. The state ends as Idle if the installer activity
 * starts and Failed otherwise.
 */
fun installUpdate(
    updateCheck: MutableState<UpdateCheckState>,
    downloader: AppDownloader,
    context: Context,
    available: UpdateCheckState.Available,
) {
    var updateState by updateCheck
    updateState = UpdateCheckState.Installing
    // The downloaded APK is handed to the system package installer.
    runCatching {
        // A null downloadUrl falls back to the fixed APK URL; the file is named from versionName,
        // so "1.2" becomes "lanrivia-1.2.apk".
        downloader.download(
            url = available.downloadUrl ?: "https://assets.example/app/store.apk",
            fileName = "lanrivia-${available.versionName}.apk",
            description = "ATV-STORE update",
        ) { intent ->
            if (intent != null) {
                // Idle only means the installer was launched, not that the install finished.
                runCatching { context.startActivity(intent) }
                    .onFailure { error ->
                        android.util.Log.e("ApkDashApp", "startActivity install failed", error)
                        // Shown when the download finished but no activity could handle the
                        // install intent.
                        updateState = UpdateCheckState.Failed(
                            "Installer launch failed: ${error.message ?: error::class.simpleName}",
                        )
                    }
                    .onSuccess { updateState = UpdateCheckState.Idle }
            } else {
                // A null intent from the downloader means the download itself failed.
                updateState = UpdateCheckState.Failed("Download failed (see system notifications)")
            }
        }
    }.onFailure { error ->
        // The download could not even be enqueued.
        android.util.Log.e("ApkDashApp", "installUpdate enqueue failed", error)
        // The download was never started, so the callback will not run and this is the only state
        // update.
        updateState = UpdateCheckState.Failed(
            "Download enqueue failed: ${error.message ?: error::class.simpleName}",
        )
    }
}

/**
 * Downloads an APK from [apkUrl] and hands it to the system package installer.
 */
fun sideloadFromUrl(downloader: AppDownloader, context: Context, apkUrl: String, fileName: String) {
    // Unlike installUpdate, this keeps no state and reports every failure only through a Toast;
    // the file name also serves as the download description.
    runCatching {
        downloader.download(
            url = apkUrl,
            fileName = fileName,
            description = fileName,
        ) { intent ->
            if (intent != null) {
                runCatching { context.startActivity(intent) }
                    .onFailure { error ->
                        android.util.Log.e("ApkDashApp", "startActivity sideload install failed", error)
                        Toast.makeText(context, "Installer launch failed: ${error.message}", Toast.LENGTH_LONG).show()
                    }
            } else {
                // A null intent from the downloader means the download failed.
                Toast.makeText(context, "Download failed (see system notifications).", Toast.LENGTH_LONG).show()
            }
        }
    }.onFailure { error ->
        android.util.Log.e("ApkDashApp", "sideload enqueue failed", error)
        Toast.makeText(
            context,
            "Download failed: ${error.message ?: error::class.simpleName}",
            Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * Returns the first saved store whose pin matches. If the list has not loaded (null) or no entry
 * matches, it builds a SavedStore from just the pin, an empty string and 0L, so callers always get
 * a store to send requests with.
 */
fun storeForPin(savedStores: State<List<SavedStore>?>, pin: String): SavedStore =
    savedStores.value?.firstOrNull { it.pin == pin } ?: SavedStore(pin, "", 0L)

/**
 * Pairs this store (obtains a device token) if none is saved yet and persists the
 * pairing. Returns [store] unchanged when it is already paired or pairing fails.
 */
suspend fun ensurePairedIfPossible(api: StoreApi, preferences: StorePreferences, store: SavedStore): SavedStore {
    // An already paired store is returned without any network call.
    if (store.deviceToken != null) return store
    // A failed pairing gives null here, and the caller carries on with the unpaired store.
    val response = api.pair(store.pin).getOrNull() ?: return store
    // Saved before returning so that later storeForPin lookups find the token once the preferences
    // flow emits it.
    preferences.recordPairing(
        pin = store.pin,
        deviceId = response.deviceId,
        deviceToken = response.deviceToken,
        tenantName = response.tenant.name,
        logoUrl = response.branding?.logoImageUrl,
    )
    // The logo keeps its previous value when the pairing response has no branding logo.
    return store.copy(
        tenantName = response.tenant.name,
        deviceId = response.deviceId,
        deviceToken = response.deviceToken,
        logoUrl = response.branding?.logoImageUrl ?: store.logoUrl,
    )
}

/**
 * Reloads the catalog for pin in the background. It resets the per-store state, pairs the device
 * if possible, fetches, and on a rejected token clears the pairing and fetches once more. On
 * success it records the store; on failure it maps the error to a message. Switching from pin
 * "1111" to "2222" empties unlockedSections, while reloading "2222" keeps them.
 */
fun loadCatalog(
    scope: CoroutineScope,
    api: StoreApi,
    preferences: StorePreferences,
    catalogLoadingState: MutableState<Boolean>,
    catalogErrorState: MutableState<String?>,
    lastCatalogPinState: MutableState<String?>,
    unlockedSectionsState: MutableState<Map<String, List<StoreApp>>>,
    catalogBrandingState: MutableState<Branding?>,
    catalogCustomHomeState: MutableState<CustomHome?>,
    catalogShowDownloadCountsState: MutableState<Boolean>,
    savedStores: State<List<SavedStore>?>,
    catalogSectionsState: MutableState<List<StoreSection>>,
    catalogUncategorizedState: MutableState<List<StoreApp>>,
    catalogTenantNameState: MutableState<String>,
    pin: String,
) {
    var catalogLoading by catalogLoadingState
    var catalogError by catalogErrorState
    var lastCatalogPin by lastCatalogPinState
    var unlockedSections by unlockedSectionsState
    var catalogBranding by catalogBrandingState
    var catalogCustomHome by catalogCustomHomeState
    var catalogShowDownloadCounts by catalogShowDownloadCountsState
    var catalogSections by catalogSectionsState
    var catalogUncategorized by catalogUncategorizedState
    var catalogTenantName by catalogTenantNameState
    scope.launch {
        // Loading is set and the old error cleared before any request, so the screen shows
        // progress rather than a stale message.
        catalogLoading = true
        catalogError = null
        // Reset unlocked sections when switching to a different store.
        if (lastCatalogPin != pin) {
            unlockedSections = emptyMap()
            lastCatalogPin = pin
        }
        // Cleared on every load so a store without them doesn't show the previous store's.
        catalogBranding = null
        catalogCustomHome = null
        catalogShowDownloadCounts = true

        // Pairing is tried before the first fetch so the request can carry a device token when one
        // is available.
        val startingStore = storeForPin(savedStores, pin)
        var effectiveStore = ensurePairedIfPossible(api, preferences, startingStore)

        var result = api.fetchCatalog(effectiveStore)
        // The stored device token was rejected: drop the pairing and retry once without it.
        if (result.exceptionOrNull() is DeviceTokenRejectedException) {
            // Clearing the stored pairing stops later storeForPin lookups from reusing the
            // rejected token.
            preferences.clearPairing(pin)
            effectiveStore = effectiveStore.copy(deviceId = null, deviceToken = null)
            // The second result is used whatever its outcome; there is no further retry.
            result = api.fetchCatalog(effectiveStore)
        }
        // Cleared before the fold so that both success and failure end the loading state.
        catalogLoading = false
        // On failure, sections, uncategorized apps and tenant name keep their earlier values,
        // while branding, custom home and download counts were already reset above.
        result.fold(
            onSuccess = { catalog ->
                catalogSections = catalog.sections
                catalogUncategorized = catalog.uncategorized
                catalogTenantName = catalog.tenant.name
                catalogBranding = catalog.branding
                catalogCustomHome = catalog.customHome
                catalogShowDownloadCounts = catalog.showDownloadCounts
                preferences.upsertStore(
                    pin = pin,
                    tenantName = catalog.tenant.name,
                    logoUrl = catalog.branding?.logoImageUrl,
                )
            },
            onFailure = { error ->
                catalogError = when (error) {
                    is InvalidPinException -> "This PIN is no longer valid. Ask for a new one."
                    is RateLimitedException -> "Too many requests. Try again in a minute."
                    else -> error.message ?: "Could not load catalog"
                }
            },
        )
    }
}

/**
 * Sends code to unlock categoryId for the store with pin, pairing the device first if possible. A
 * rejected token is not retried here; it becomes a message telling the user to reopen the store.
 * On success the returned apps are added to unlockedSections under categoryId.
 */
fun unlockCategory(
    scope: CoroutineScope,
    api: StoreApi,
    unlockBusyState: MutableState<Boolean>,
    unlockErrorState: MutableState<String?>,
    savedStores: State<List<SavedStore>?>,
    preferences: StorePreferences,
    unlockedSectionsState: MutableState<Map<String, List<StoreApp>>>,
    pin: String,
    categoryId: String,
    code: String,
) {
    var unlockBusy by unlockBusyState
    var unlockError by unlockErrorState
    var unlockedSections by unlockedSectionsState
    scope.launch {
        // Busy is set and the old error cleared before the request, so a retried unlock starts
        // clean.
        unlockBusy = true
        unlockError = null
        val effectiveStore = ensurePairedIfPossible(api, preferences, storeForPin(savedStores, pin))
        val result = api.unlockCategory(effectiveStore, categoryId, code)
        // Cleared before the fold so that both outcomes end the busy state.
        unlockBusy = false
        result.fold(
            onSuccess = { apps ->
                unlockedSections = unlockedSections + (categoryId to apps)
            },
            onFailure = { error ->
                unlockError = when (error) {
                    is WrongUnlockCodeException -> "Incorrect code. Try again."
                    is RateLimitedException -> "Too many attempts. Wait a minute."
                    is DeviceTokenRejectedException -> "This device was un-paired. Go back and reopen the store."
                    else -> error.message ?: "Could not unlock"
                }
            },
        )
    }
}

/**
 * Fetches download info for app and hands the downloaded APK to the installer. Unlike loadCatalog
 * it does not try to pair first, but it does retry once without the token when the token is
 * rejected. Tapping install on app "x" sets busyAppId to "x" until the download callback, an
 * enqueue failure or a fetch failure clears it.
 */
fun installApp(
    scope: CoroutineScope,
    api: StoreApi,
    preferences: StorePreferences,
    busyAppIdState: MutableState<String?>,
    savedStores: State<List<SavedStore>?>,
    downloader: AppDownloader,
    context: Context,
    pin: String,
    app: StoreApp,
) {
    var busyAppId by busyAppIdState
    scope.launch {
        // Marks which app shows the busy spinner while its download info is fetched and the
        // download runs.
        busyAppId = app.id
        var effectiveStore = storeForPin(savedStores, pin)
        var result = api.fetchDownloadInfo(effectiveStore, app.id)
        if (result.exceptionOrNull() is DeviceTokenRejectedException) {
            // Same as loadCatalog: drop the rejected pairing and retry once without it.
            preferences.clearPairing(pin)
            // The retry uses the store with its device id and token removed, matching the pairing
            // that was just cleared.
            effectiveStore = effectiveStore.copy(deviceId = null, deviceToken = null)
            result = api.fetchDownloadInfo(effectiveStore, app.id)
        }
        result.fold(
            onSuccess = { info ->
                // Enqueueing can throw; report it instead of crashing.
                runCatching {
                    // The callback runs when the download completes, which can be long after this
                    // launch block has returned.
                    downloader.download(
                        url = info.url,
                        fileName = info.filename,
                        description = app.name,
                    ) { intent ->
                        // Clear the busy state first so the button never stays on a spinner.
                        busyAppId = null
                        // A null intent from the downloader means the download failed.
                        if (intent != null) {
                            runCatching { context.startActivity(intent) }
                                .onFailure { error ->
                                    android.util.Log.e("ApkDashApp", "startActivity catalog install failed", error)
                                    Toast.makeText(context, "Installer launch failed: ${error.message}", Toast.LENGTH_LONG).show()
                                }
                        } else {
                            Toast.makeText(context, "Download failed (see system notifications).", Toast.LENGTH_LONG).show()
                        }
                    }
                }.onFailure { error ->
                    android.util.Log.e("ApkDashApp", "installApp enqueue failed", error)
                    // The callback will not run when enqueueing fails, so busy is cleared here.
                    busyAppId = null
                    Toast.makeText(
                        context,
                        "Download enqueue failed: ${error.message ?: error::class.simpleName}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            },
            onFailure = { error ->
                busyAppId = null
                Toast.makeText(context, error.message ?: "Could not start download", Toast.LENGTH_SHORT).show()
            },
        )
    }
}

/** Full-screen splash image (remote or bundled) with a centered progress spinner. */
@Composable
private fun SplashOverlay(imageUrl: String?, bundledPainter: Painter) {
    // Uses the same choice as the app background: the remote image with the bundled painter as
    // placeholder, error and fallback, or only the bundled image when there is no URL.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = bundledPainter,
                error = bundledPainter,
                fallback = bundledPainter,
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = bundledPainter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Drawn after the image, so it sits on top and is centered by the Box alignment.
        CircularProgressIndicator(color = Color.White)
    }
}
