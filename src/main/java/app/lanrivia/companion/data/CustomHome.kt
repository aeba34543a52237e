package app.lanrivia.companion.data

import kotlinx.serialization.Serializable

/**
 * Custom home content. Only [title] is required; [html] defaults to empty, [mode] to `"html"`,
 * and [videoUrl] is optional.
 */
@Serializable
data class CustomHome(val title: String, val html: String = "", val mode: String = "html", val videoUrl: String? = null)
