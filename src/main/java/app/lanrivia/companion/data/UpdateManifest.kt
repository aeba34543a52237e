/*
 * Holds release metadata that kotlinx.serialization can decode; only versionCode and versionName
 * are required, and every other field becomes null when absent.
 */
package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val appName: String? = null,
    val packageId: String? = null,
    val sizeBytes: Long? = null,
    val sha256: String? = null,
    val publishedAt: String? = null,
    val releaseNotes: String? = null,
    val downloadUrl: String? = null,
)
