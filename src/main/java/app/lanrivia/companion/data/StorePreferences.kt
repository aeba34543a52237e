/*
 * Keeps a list of paired stores and a short search history as two JSON strings in one preferences
 * DataStore. Both exposed flows decode those strings on every change, and failed reads become
 * empty preferences. Every write goes through editCatching, which reads the current list, rebuilds
 * it and writes it back as a single string. A write that moves a store's entry puts it at the end
 * of the list.
 */
package app.lanrivia.companion.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.lanrivia.companion.CrashLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/** The app's one preferences DataStore, holding the saved stores and recent searches. */
internal val Context.dataStore by preferencesDataStore(name = "store_preferences")

/**
 * DataStore-backed list of stores this device has paired with, plus the
 * recent search queries.
 *
 * Each entry also remembers the [SavedStore.deviceId] and device token from
 * the last successful pairing, so they survive later store updates.
 */
class StorePreferences(private val context: Context) {

    // Emits the stored order, so the most recently upserted or paired store comes last; an
    // unreadable value yields an empty list.
    val savedStores: Flow<List<SavedStore>> = context.dataStore.data
        .safe()
        .map { prefs ->
            decode(prefs).map {
                SavedStore(
                    pin = it.pin,
                    tenantName = it.tenantName,
                    lastOpenedAt = it.lastOpenedAt,
                    deviceId = it.deviceId,
                    deviceToken = it.deviceToken,
                    logoUrl = it.logoUrl,
                )
            }
        }

    val recentSearches: Flow<List<String>> = context.dataStore.data
        .safe()
        .map { prefs -> decodeHistory(prefs) }

    suspend fun upsertStore(pin: String, tenantName: String, logoUrl: String?) {
        editCatching { prefs ->
            val now = System.currentTimeMillis()
            // Read before filtering so the old device id and token carry over; a fresh pin gets
            // nulls.
            val existing = decode(prefs).firstOrNull { it.pin == pin }
            // Dropping the pin and appending keeps one entry per pin and moves it to the end;
            // logoUrl is taken as given, so null clears the stored logo.
            val updated = decode(prefs).filter { it.pin != pin } +
                PersistedStore(pin = pin, tenantName = tenantName, lastOpenedAt = now,
                    deviceId = existing?.deviceId, deviceToken = existing?.deviceToken,
                    logoUrl = logoUrl)
            prefs[STORES_KEY] = encode(updated)
        }
    }

    suspend fun recordPairing(
        pin: String,
        deviceId: String?,
        deviceToken: String?,
        tenantName: String,
        logoUrl: String?,
    ) {
        editCatching { prefs ->
            val now = System.currentTimeMillis()
            val existingStore = decode(prefs).firstOrNull { it.pin == pin }
            // Unlike upsertStore, the passed device id and token always replace the stored ones,
            // and a null logoUrl keeps the old logo.
            val updated = decode(prefs).filter { it.pin != pin } +
                PersistedStore(pin = pin, tenantName = tenantName, lastOpenedAt = now,
                    deviceId = deviceId, deviceToken = deviceToken,
                    logoUrl = logoUrl ?: existingStore?.logoUrl)
            prefs[STORES_KEY] = encode(updated)
        }
    }

    suspend fun clearPairing(pin: String) {
        editCatching { prefs ->
            val stores = decode(prefs)
            // An unknown pin leaves the preferences untouched; otherwise the entry keeps its
            // lastOpenedAt but still moves to the end.
            val existing = stores.firstOrNull { it.pin == pin } ?: return@editCatching
            val updated = stores.filter { it.pin != pin } +
                existing.copy(deviceId = null, deviceToken = null)
            prefs[STORES_KEY] = encode(updated)
        }
    }

    suspend fun removeStore(pin: String) {
        editCatching { prefs ->
            val updated = decode(prefs).filter { it.pin != pin }
            prefs[STORES_KEY] = encode(updated)
        }
    }

    suspend fun addRecentSearch(query: String) {
        // Blank or whitespace-only queries are never stored.
        val normalized = query.trim()
        if (normalized.isEmpty()) return
        editCatching { prefs ->
            val history = decodeHistory(prefs)
            // Newest first, with case-insensitive duplicates removed: with history ["Tea",
            // "milk"], adding " tea " gives ["tea", "milk"]. The list is then cut to
            // MAX_SEARCH_HISTORY.
            val updated = listOf(normalized) + history.filterNot { it.equals(normalized, ignoreCase = true) }
            prefs[SEARCH_HISTORY_KEY] = encodeHistory(updated.take(MAX_SEARCH_HISTORY))
        }
    }

    suspend fun clearRecentSearches() {
        editCatching { prefs ->
            prefs.remove(SEARCH_HISTORY_KEY)
        }
    }

    private fun decode(prefs: Preferences): List<PersistedStore> {
        // Missing or undecodable JSON both give an empty list, so the next write replaces the
        // stored string with only the new entries.
        val raw = prefs[STORES_KEY] ?: return emptyList()
        return runCatching { json.decodeFromString(PersistedRoot.serializer(), raw).stores }.getOrDefault(emptyList())
    }

    private fun encode(stores: List<PersistedStore>): String = json.encodeToString(
        PersistedRoot.serializer(),
        PersistedRoot(stores),
    )

    private fun decodeHistory(prefs: Preferences): List<String> {
        val raw = prefs[SEARCH_HISTORY_KEY] ?: return emptyList()
        return runCatching {
            json.decodeFromString(PersistedSearchHistory.serializer(), raw).queries
        }.getOrDefault(emptyList())
    }

    private fun encodeHistory(queries: List<String>): String = json.encodeToString(
        PersistedSearchHistory.serializer(),
        PersistedSearchHistory(queries),
    )

    /**
     * Runs a DataStore edit. Cancellation is rethrown; any other failure is
     * logged and reported as non-fatal instead of propagating to the caller.
     */
    private suspend fun editCatching(
        block: suspend (MutablePreferences) -> Unit,
    ) {
        try {
            // edit runs the block against a mutable copy of the current preferences and commits
            // its changes in one step.
            context.dataStore.edit(block)
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation still stops the caller instead of being logged as
            // a failure.
            throw cancellation
        } catch (throwable: Throwable) {
            Log.w("StorePreferences", "DataStore write failed", throwable)
            CrashLog.recordNonFatal(context, "datastore.write", throwable)
        }
    }

    /**
     * Replaces any upstream read failure with an empty preferences map, so
     * callers see "no saved stores yet" instead of an error.
     */
    private fun Flow<Preferences>.safe(): Flow<Preferences> = catch {
        // After an upstream error this emits one empty map and then the flow completes, so later
        // changes are not seen.
        emit(emptyPreferences())
    }

    private val STORES_KEY = stringPreferencesKey("stores_json")
    private val SEARCH_HISTORY_KEY = stringPreferencesKey("search_history_json")
    // ignoreUnknownKeys lets stored JSON contain fields the persisted classes don't declare
    // without decoding failing.
    private val json = Json { ignoreUnknownKeys = true }
    // Caps the saved search history at eight queries.
    private val MAX_SEARCH_HISTORY = 8
}
