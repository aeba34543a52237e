package app.lanrivia.companion.ui.screens

import androidx.compose.runtime.Composer

/**
 * Restart entry that re-runs catalogScreenBody with the arguments captured at the last
 * composition.
 */
internal class CatalogScreenContent(
    private val query: String,
    private val selectedKey: String,
    private val showDownloadCounts: Boolean,
    private val busyAppId: String?,
    private val apps: List<app.lanrivia.companion.data.StoreApp>,
    private val tabs: List<CategoryTab>,
    private val lockedMessage: String?,
    private val loading: Boolean,
    private val counts: Map<String, Int>,
    private val unlocked: Boolean,
    private val errorMessage: String?,
    private val onBack: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onSelectCategory: (String) -> Unit,
    private val onSearch: (String, String) -> Unit,
    private val onOpenSettings: () -> Unit,
    private val featured: List<app.lanrivia.companion.data.StoreApp>,
    private val onInstall: (app.lanrivia.companion.data.StoreApp) -> Unit,
    private val onRequestUnlock: () -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val changedFlags2: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // The incoming changed value is ignored. Bit 1 is set on the first stored flag word so the
        // body does not skip on restart; the other two words pass through as stored.
        catalogScreenBody(query, selectedKey, showDownloadCounts, busyAppId, apps, 
            tabs, lockedMessage, loading, counts, unlocked, errorMessage, onBack, 
            onRefresh, onSelectCategory, onSearch, onOpenSettings, featured, onInstall, 
            onRequestUnlock, composer, changedFlags or 1, changedFlags1, changedFlags2)
    }
}
