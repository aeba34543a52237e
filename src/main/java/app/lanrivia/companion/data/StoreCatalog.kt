package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

/** Catalog payload for a store tenant. */
@Serializable
data class StoreCatalog(
    val tenant: StoreTenant,
    val sections: List<StoreSection> = emptyList(),
    val uncategorized: List<StoreApp> = emptyList(),
    val showDownloadCounts: Boolean = true,
    val branding: Branding? = null,
    val customHome: CustomHome? = null,
)
