/*
 * Draws the catalog destination as a full-screen box: a cropped background image sits under either
 * the store's custom home page or the catalog listing. The screen's state arrives as State and
 * MutableState holders from the caller. Reading their values during composition makes this content
 * recompose whenever the holders change, whether a callback here writes them or loadCatalog,
 * installApp or unlockCategory does. Catalog actions go to those three helpers along with the
 * holders each one updates. Recent-search changes go to StorePreferences in coroutines on the
 * supplied scope, and both leaving the custom home and switching store pop the navigation back
 * stack.
 */
package app.lanrivia.companion.ui

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.navigation.NavHostController

import app.lanrivia.companion.data.Branding
import app.lanrivia.companion.data.CustomHome
import app.lanrivia.companion.data.SavedStore
import app.lanrivia.companion.data.StoreApi
import app.lanrivia.companion.data.StoreApp
import app.lanrivia.companion.data.StorePreferences
import app.lanrivia.companion.data.StoreSection
import app.lanrivia.companion.download.AppDownloader
import app.lanrivia.companion.ui.screens.CatalogScreen
import app.lanrivia.companion.ui.screens.CustomHomeScreen

import coil3.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Catalog destination content: a full-screen background with either the store's
 * custom home page or the catalog screen on top.
 */
internal class ApkDashAppContent(
    private val branding: Branding?,
    private val fallback: Painter,
    private val navController: NavHostController,
    private val titleFallback: String,
    private val scope: CoroutineScope,
    private val api: StoreApi,
    private val prefs: StorePreferences,
    private val savedStores: State<List<SavedStore>?>,
    private val pin: String,
    private val downloader: AppDownloader,
    private val context: Context,
    private val catalogCustomHome: MutableState<CustomHome?>,
    private val customHomeEntered: MutableState<Boolean>,
    private val catalogLoading: MutableState<Boolean>,
    private val catalogTenantName: MutableState<String>,
    private val catalogError: MutableState<String?>,
    private val catalogSections: MutableState<List<StoreSection>>,
    private val catalogUncategorized: MutableState<List<StoreApp>>,
    private val busyAppId: MutableState<String?>,
    private val catalogShowDownloadCounts: MutableState<Boolean>,
    private val unlockedSections: MutableState<Map<String, List<StoreApp>>>,
    private val unlockBusy: MutableState<Boolean>,
    private val unlockError: MutableState<String?>,
    private val lastCatalogPin: MutableState<String?>,
    private val catalogBranding: MutableState<Branding?>,
    private val recentSearches: State<List<String>>
) {
    /**
     * Because this is the invoke operator, a caller renders the content by calling an instance
     * like a composable function, for example content(). Each call reads the current holder
     * values, so the custom-home or catalog choice is made again on every recomposition.
     */
    @Composable
    operator fun invoke() {
        // Children are stacked in declaration order, so the background is drawn first and
        // whichever screen follows is painted on top of it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // A background URL from the constructor's branding takes precedence; only when that is
            // null is the bakedUrl result used.
            val backgroundUrl = branding?.backgroundImageUrl
                ?: bakedUrl("https://assets.cdn.example/public/backgrounds/store-background.png?v=45")
            // When neither source yields a URL, no image is drawn and the box shows only the
            // foreground screen.
            if (backgroundUrl != null) {
                // The same fallback painter is shown while loading, on load failure and for a null
                // model, so the background never appears blank during or after a failed fetch.
                AsyncImage(
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    model = backgroundUrl,
                    contentDescription = null,
                    error = fallback,
                    fallback = fallback,
                    placeholder = fallback
                )
            }
            // The value is copied into a local so it can be smart-cast to non-null inside the
            // branch, which a delegated state property read would not allow.
            val customHome = catalogCustomHome.value
            // The custom home page is shown until the user enters the catalog.
            if (customHome != null && !customHomeEntered.value && !catalogLoading.value) {
                // While a load is running the catalog screen is shown instead, even if a custom
                // home from an earlier load is still held. Setting customHomeEntered to true
                // switches to the catalog on the next composition, and nothing in this class sets
                // it back to false.
                CustomHomeScreen(
                    title = customHome.title,
                    html = customHome.html,
                    mode = customHome.mode,
                    videoUrl = customHome.videoUrl,
                    onEnter = {
                        customHomeEntered.value = true
                        Unit
                    },
                    onBack = {
                        navController.popBackStack()
                        Unit
                    }
                )
            } else {
                // Store name example: a tenant name of "" or "   " is blank, so titleFallback is
                // shown; any other tenant name is shown as is. The logo comes from the
                // constructor's branding, not from catalogBranding.
                CatalogScreen(
                    storeName = if (!catalogTenantName.value.isBlank()) catalogTenantName.value else titleFallback,
                    logoUrl = branding?.logoImageUrl,
                    loading = catalogLoading.value,
                    error = catalogError.value,
                    sections = catalogSections.value,
                    uncategorizedApps = catalogUncategorized.value,
                    busyAppId = busyAppId.value,
                    showDownloadCounts = catalogShowDownloadCounts.value,
                    unlockedSections = unlockedSections.value,
                    unlockBusy = unlockBusy.value,
                    unlockError = unlockError.value,
                    onSwitchStore = {
                        navController.popBackStack()
                        Unit
                    },
                    onRefresh = {
                        loadCatalog(
                            scope,
                            api,
                            prefs,
                            catalogLoading,
                            catalogError,
                            lastCatalogPin,
                            unlockedSections,
                            catalogBranding,
                            catalogCustomHome,
                            catalogShowDownloadCounts,
                            savedStores,
                            catalogSections,
                            catalogUncategorized,
                            catalogTenantName,
                            pin
                        )
                        Unit
                    },
                    onInstall = { app: StoreApp ->
                        installApp(
                            scope,
                            api,
                            prefs,
                            busyAppId,
                            savedStores,
                            downloader,
                            context,
                            pin,
                            app
                        )
                        Unit
                    },
                    onUnlockSection = { categoryId: String, code: String ->
                        unlockCategory(
                            scope,
                            api,
                            unlockBusy,
                            unlockError,
                            savedStores,
                            prefs,
                            unlockedSections,
                            pin,
                            categoryId,
                            code
                        )
                        Unit
                    },
                    onClearUnlockError = {
                        unlockError.value = null
                        Unit
                    },
                    recentSearches = recentSearches.value,
                    onRecordSearch = { q: String ->
                        scope.launch {
                            // launch returns at once, so the search callback does not wait for the
                            // preference write. The screen does not change the list itself; it
                            // shows whatever recentSearches holds at the next composition.
                            prefs.addRecentSearch(q)
                            Unit
                        }
                        Unit
                    },
                    onClearRecentSearches = {
                        scope.launch {
                            // Clearing runs the same way, without waiting, and the shown list
                            // changes only when recentSearches does.
                            prefs.clearRecentSearches()
                            Unit
                        }
                        Unit
                    }
                )
            }
        }
    }
}
