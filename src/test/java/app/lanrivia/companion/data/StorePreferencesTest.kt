/*
 * Checks how StorePreferences keeps saved stores and recent searches in the app's preferences
 * DataStore, reading each list as the first value of its Flow. Each test starts empty and checks
 * list order, which fields an update keeps or replaces, and what unreadable stored JSON becomes.
 */
package app.lanrivia.companion.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorePreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = StorePreferences(context)

    /**
     * Empties the DataStore so each test begins with no stores and no searches.
     */
    @Before fun clear() { runBlocking { context.dataStore.edit { it.clear() } } }

    private fun stores() = runBlocking { prefs.savedStores.first() }

    @Test fun upsertKeepsPairingButReplacesLogoAndMovesToEnd() = runBlocking {
        prefs.recordPairing("111111", "d1", "t1", tenantName = "One", logoUrl = "logo1")
        prefs.upsertStore("222222", "Two", "logo2")
        prefs.upsertStore("111111", "One renamed", null)
        // upsertStore on a known pin moves that store to the end, so the order is now 222222 then
        // 111111. Name and logo are replaced, null included, while the device id and token stay.
        val (two, one) = stores()
        assertEquals("222222", two.pin)
        assertEquals(listOf("One renamed", "d1", "t1", null), listOf(one.tenantName, one.deviceId, one.deviceToken, one.logoUrl))
    }

    @Test fun recordPairingReplacesTokenAndKeepsLogoWhenNull() = runBlocking {
        prefs.upsertStore("111111", "One", "logo1")
        prefs.recordPairing("111111", "d2", "t2", tenantName = "One", logoUrl = null)
        // The expected value reuses the stored lastOpenedAt, so only the other fields are
        // compared. A null logoUrl keeps logo1, while the id and token are replaced.
        assertEquals(SavedStore("111111", "One", stores().single().lastOpenedAt, "d2", "t2", "logo1"), stores().single())
        // Null id and token do clear the pairing, unlike a null logo.
        prefs.recordPairing("111111", null, null, tenantName = "One", logoUrl = "logo3")
        assertEquals(listOf(null, null, "logo3"), stores().single().let { listOf(it.deviceId, it.deviceToken, it.logoUrl) })
    }

    @Test fun clearPairingAndRemoveStore() = runBlocking {
        prefs.recordPairing("111111", "d1", "t1", tenantName = "One", logoUrl = "logo1")
        prefs.upsertStore("222222", "Two", null)
        val openedAt = stores().first().lastOpenedAt
        prefs.clearPairing("999999")
        assertEquals(listOf("111111", "222222"), stores().map { it.pin })
        prefs.clearPairing("111111")
        // The cleared store now comes last, yet keeps its name, logo and earlier lastOpenedAt;
        // only the id and token become null.
        val cleared = stores().last()
        assertEquals(SavedStore("111111", "One", openedAt, null, null, "logo1"), cleared)
        prefs.removeStore("111111")
        assertEquals(listOf("222222"), stores().map { it.pin })
    }

    @Test fun recentSearchesAreTrimmedDedupedNewestFirstAndCapped() = runBlocking {
        // The blank entry is dropped. The trimmed NEWS replaces the earlier news, case ignored,
        // and goes first.
        listOf("Movies", "news", "  ", " NEWS ").forEach { prefs.addRecentSearch(it) }
        assertEquals(listOf("NEWS", "Movies"), prefs.recentSearches.first())
        (1..9).forEach { prefs.addRecentSearch("q$it") }
        // Nine more entries leave only the newest eight, q9 down to q2, so Movies and NEWS fall
        // out.
        assertEquals((9 downTo 2).map { "q$it" }, prefs.recentSearches.first())
        prefs.clearRecentSearches()
        assertEquals(emptyList<String>(), prefs.recentSearches.first())
    }

    @Test fun unreadableStoredJsonReadsAsEmpty() = runBlocking {
        context.dataStore.edit {
            it[stringPreferencesKey("stores_json")] = "{not json"
            it[stringPreferencesKey("search_history_json")] = "[1"
        }
        // Unparsable JSON under either key reads as an empty list, and a later upsert writes over
        // it.
        assertEquals(emptyList<SavedStore>(), stores())
        assertEquals(emptyList<String>(), prefs.recentSearches.first())
        prefs.upsertStore("111111", "One", null)
        assertEquals(listOf("111111"), stores().map { it.pin })
    }
}
