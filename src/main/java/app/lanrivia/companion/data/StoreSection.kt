/*
 * Serializable catalog section: an id, a name and a required app list, with locked defaulting to
 * false.
 */
package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreSection(
    val id: String,
    val name: String,
    val locked: Boolean = false,
    val apps: List<StoreApp>,
)
