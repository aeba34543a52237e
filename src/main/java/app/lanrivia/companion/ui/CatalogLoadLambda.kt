/*
 * Runs one catalog load for a store pin and brackets it with crash-log stage markers. The run
 * method passes every state holder it was built with, along with the pin, to loadCatalog. Those
 * states are shared with whoever created this object, and they are where loadCatalog's results are
 * read from. After the call returns, the app count is taken from catalogSections and
 * catalogUncategorized as they stand at that moment.
 */
package app.lanrivia.companion.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.lanrivia.companion.CrashLog
import app.lanrivia.companion.data.Branding
import app.lanrivia.companion.data.CustomHome
import app.lanrivia.companion.data.SavedStore
import app.lanrivia.companion.data.StoreApi
import app.lanrivia.companion.data.StoreApp
import app.lanrivia.companion.data.StorePreferences
import app.lanrivia.companion.data.StoreSection
import kotlinx.coroutines.CoroutineScope

/**
 * Catalog-load coroutine body. For a non-empty [pin] it leaves the custom home,
 * starts loading the catalog and logs how many apps the catalog state holds.
 */
internal class CatalogLoadLambda(
    private val pin: String,
    private val context: Context,
    private val customHomeEntered: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: StoreApi,
    private val prefs: StorePreferences,
    private val catalogLoading: MutableState<Boolean>,
    private val catalogError: MutableState<String?>,
    private val lastCatalogPin: MutableState<String?>,
    private val unlockedSections: MutableState<Map<String, List<StoreApp>>>,
    private val catalogBranding: MutableState<Branding?>,
    private val catalogCustomHome: MutableState<CustomHome?>,
    private val catalogShowDownloadCounts: MutableState<Boolean>,
    private val savedStores: State<List<SavedStore>?>,
    private val catalogSections: MutableState<List<StoreSection>>,
    private val catalogUncategorized: MutableState<List<StoreApp>>,
    private val catalogTenantName: MutableState<String>,
) {
    suspend fun run() {
        // An empty pin skips everything: no stage markers, customHomeEntered is left untouched,
        // and no load is started.
        if (pin.length > 0) {
            CrashLog.stage(context, "catalog:load_begin")
            // Reset before the load so the UI leaves the custom home for the catalog being loaded.
            customHomeEntered.value = false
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
                pin,
            )
            // Counts the apps across all sections plus the uncategorized ones; for example,
            // sections of 3 and 5 apps with 2 uncategorized give n=10.
            val n = catalogSections.value.sumOf { it.apps.size } + catalogUncategorized.value.size
            // Paired with the load_begin marker; if only the begin stage is logged, the run did
            // not get past loadCatalog.
            CrashLog.stage(context, "catalog:loaded n=" + n)
        }
    }
}
