/*
 * Serializable device id, token, tenant and creation time; a missing branding field decodes as
 * null.
 */
package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

@Serializable
data class PairResponse(
    val deviceId: String,
    val deviceToken: String,
    val tenant: StoreTenant,
    val createdAt: String,
    val branding: Branding? = null,
)
