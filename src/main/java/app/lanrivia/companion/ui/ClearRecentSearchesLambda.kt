package app.lanrivia.companion.ui

import app.lanrivia.companion.data.StorePreferences

/** Coroutine body that clears recent searches. */
internal class ClearRecentSearchesLambda(private val prefs: StorePreferences) {
    suspend fun run() {
        // Nothing is cleared until run is called; constructing this object does nothing.
        prefs.clearRecentSearches()
    }
}
