package app.lanrivia.companion.ui

import app.lanrivia.companion.data.StorePreferences

/**
 * Coroutine body that records [query] in the recent-searches list.
 */
internal class AddRecentSearchLambda(
    private val prefs: StorePreferences,
    private val query: String,
) {
    suspend fun run() {
        // The query is passed on as given, with no trimming or empty check here.
        prefs.addRecentSearch(query)
    }
}
