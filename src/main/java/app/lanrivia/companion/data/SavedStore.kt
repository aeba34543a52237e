package app.lanrivia.companion.data

/**
 * Same fields as the internal PersistedStore, but public and not serializable.
 */
data class SavedStore(
    val pin: String,
    val tenantName: String,
    val lastOpenedAt: Long,
    val deviceId: String? = null,
    val deviceToken: String? = null,
    val logoUrl: String? = null,
)
