/*
 * Describes one store app as serializable data.
 */
package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

/**
 * Decoding needs id, name and createdAt; the other fields have defaults.
 */
@Serializable
data class StoreApp(
    val id: String,
    val name: String,
    val logoUrl: String? = null,
    val description: String? = null,
    val sizeBytes: Long = 0,
    val sha256: String? = null,
    val downloadCount: Int = 0,
    val createdAt: String
)
