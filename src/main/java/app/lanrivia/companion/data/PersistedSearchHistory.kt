/*
 * Serializable list of query strings, decoding as empty when the field is absent.
 */
package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedSearchHistory(
    val queries: List<String> = emptyList()
)
