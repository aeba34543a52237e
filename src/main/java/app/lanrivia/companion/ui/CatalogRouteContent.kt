/*
 * Shows the catalog screen for one store PIN, using Compose state passed in by the caller. The
 * class holds no state of its own: the same MutableState objects go both to a CatalogLoadLambda,
 * started from a LaunchedEffect, and to ApkDashAppContent, which draws the screen, so both work on
 * the same holders. The branding in catalogBranding sets the theme colors around the content.
 */
package app.lanrivia.companion.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.lanrivia.companion.data.Branding
import app.lanrivia.companion.data.CustomHome
import app.lanrivia.companion.data.SavedStore
import app.lanrivia.companion.data.StoreApi
import app.lanrivia.companion.data.StoreApp
import app.lanrivia.companion.data.StorePreferences
import app.lanrivia.companion.data.StoreSection
import app.lanrivia.companion.download.AppDownloader
import app.lanrivia.companion.ui.theme.ApkDashBrandedTheme
import kotlinx.coroutines.CoroutineScope

/** Catalog route: loads the store for the route's PIN and renders it in the store's branded theme. */
internal class CatalogRouteContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val api: StoreApi,
    private val preferences: StorePreferences,
    private val savedStores: androidx.compose.runtime.State<List<SavedStore>?>,
    private val customHomeEntered: androidx.compose.runtime.MutableState<Boolean>,
    private val catalogLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val catalogError: androidx.compose.runtime.MutableState<String?>,
    private val lastCatalogPin: androidx.compose.runtime.MutableState<String?>,
    private val unlockedSections: androidx.compose.runtime.MutableState<Map<String, List<StoreApp>>>,
    private val catalogBranding: androidx.compose.runtime.MutableState<Branding?>,
    private val catalogCustomHome: androidx.compose.runtime.MutableState<CustomHome?>,
    private val catalogShowDownloadCounts: androidx.compose.runtime.MutableState<Boolean>,
    private val catalogSections: androidx.compose.runtime.MutableState<List<StoreSection>>,
    private val catalogUncategorized: androidx.compose.runtime.MutableState<List<StoreApp>>,
    private val catalogTenantName: androidx.compose.runtime.MutableState<String>,
    private val fallback: androidx.compose.ui.graphics.painter.Painter,
    private val navController: NavHostController,
    private val downloader: AppDownloader,
    private val busyAppId: androidx.compose.runtime.MutableState<String?>,
    private val unlockBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val unlockError: androidx.compose.runtime.MutableState<String?>,
    private val recentSearches: androidx.compose.runtime.State<List<String>>,
) {
    // The AnimatedContentScope receiver and the NavBackStackEntry parameter match the content
    // block of a navigation-compose destination, so this can be called from there.
    @Suppress("FunctionName")
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // If the arguments bundle or the "pin" entry is missing, this gives an empty string
        // instead of null, so the lookup, the remember key and the effect key are always a String.
        val pin = entry.arguments?.getString("pin").orEmpty()
        // The title fallback is the tenantName of the saved store whose pin matches. If
        // savedStores is still null or no entry matches, the literal "Store" is used.
        val tenantName = savedStores.value?.find { it.pin == pin }?.tenantName ?: "Store"

        // The loader is kept across recompositions and rebuilt only when pin or one of the other
        // listed keys changes. The remaining MutableState holders are captured when it is built.
        val loadEffect = androidx.compose.runtime.remember(
            pin, context, scope, api, preferences, savedStores,
        ) {
            CatalogLoadLambda(
                pin = pin,
                context = context,
                customHomeEntered = customHomeEntered,
                scope = scope,
                api = api,
                prefs = preferences,
                catalogLoading = catalogLoading,
                catalogError = catalogError,
                lastCatalogPin = lastCatalogPin,
                unlockedSections = unlockedSections,
                catalogBranding = catalogBranding,
                catalogCustomHome = catalogCustomHome,
                catalogShowDownloadCounts = catalogShowDownloadCounts,
                savedStores = savedStores,
                catalogSections = catalogSections,
                catalogUncategorized = catalogUncategorized,
                catalogTenantName = catalogTenantName,
            )
        }
        // Keyed on pin only, so the load starts when the entry first composes. When pin changes,
        // the running coroutine is cancelled and a new one starts; ordinary recompositions do not
        // start it again.
        androidx.compose.runtime.LaunchedEffect(pin) { loadEffect.run() }

        // Reading the State's value here subscribes this composition to it, so a later write to
        // catalogBranding recomposes this block and changes the theme colors.
        val branding = catalogBranding.value
        // Theme the catalog with the store's branding colors.
        ApkDashBrandedTheme(colors = branding?.colors) {
            // The call's result is invoked at once with the trailing (), and that invocation emits
            // the screen. It is not remembered, so it is built again on every recomposition of
            // this block.
            ApkDashAppContent(
                branding = branding,
                fallback = fallback,
                navController = navController,
                titleFallback = tenantName,
                scope = scope,
                api = api,
                prefs = preferences,
                savedStores = savedStores,
                pin = pin,
                downloader = downloader,
                context = context,
                catalogCustomHome = catalogCustomHome,
                customHomeEntered = customHomeEntered,
                catalogLoading = catalogLoading,
                catalogTenantName = catalogTenantName,
                catalogError = catalogError,
                catalogSections = catalogSections,
                catalogUncategorized = catalogUncategorized,
                busyAppId = busyAppId,
                catalogShowDownloadCounts = catalogShowDownloadCounts,
                unlockedSections = unlockedSections,
                unlockBusy = unlockBusy,
                unlockError = unlockError,
                lastCatalogPin = lastCatalogPin,
                catalogBranding = catalogBranding,
                recentSearches = recentSearches,
            )()
        }
    }
}
