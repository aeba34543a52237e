/*
 * Serializable list of stores; a missing stores field decodes to an empty list.
 */
package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedRoot(val stores: List<PersistedStore> = emptyList())
