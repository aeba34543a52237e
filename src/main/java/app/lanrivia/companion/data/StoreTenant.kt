/*
 * Serializable value type holding only a tenant name, encoded and decoded through
 * kotlinx.serialization.
 */
package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreTenant(val name: String)
