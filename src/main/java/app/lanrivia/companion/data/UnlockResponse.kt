/*
 * Serializable wrapper carrying a list of StoreApp entries as its only field, for
 * kotlinx.serialization.
 */
package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

@Serializable
data class UnlockResponse(val apps: List<StoreApp>)
