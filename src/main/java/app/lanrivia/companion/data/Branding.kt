package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

/**
 * A store's branding: logo, background image and colours. Every field is optional, so a
 * response lacking any of them still decodes.
 */
@Serializable
data class Branding(
    val logoImageUrl: String? = null,
    val backgroundImageUrl: String? = null,
    val colors: BrandingColors? = null,
)

/** Colour roles as hex strings (e.g. "#1E88E5"); an absent role keeps the theme's default. */
@Serializable
data class BrandingColors(
    val primary: String? = null,
    val secondary: String? = null,
    val accent: String? = null,
    val background: String? = null,
    val surface: String? = null,
    val onSurface: String? = null,
)
