package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

/**
 * One downloadable asset: its URL, file name, size (0 when unknown) and optional SHA-256.
 */
@Serializable
data class DownloadInfo(
    val url: String,
    val filename: String,
    val sizeBytes: Long = 0L,
    val sha256: String? = null,
)
