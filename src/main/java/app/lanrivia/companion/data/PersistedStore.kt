/*
 * Serializable store record; device id, device token and logo URL may be absent and default to
 * null.
 */
package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedStore(
    val pin: String,
    val tenantName: String,
    val lastOpenedAt: Long,
    val deviceId: String? = null,
    val deviceToken: String? = null,
    val logoUrl: String? = null,
)
