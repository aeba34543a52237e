/*
 * Closed set of update-check states; only Available carries release details, and only Failed
 * carries a message.
 */
package app.lanrivia.companion.ui

/** State of the in-app update check. */
sealed class UpdateCheckState {
    data object Idle : UpdateCheckState()
    data object Checking : UpdateCheckState()
    data class Available(
        val versionName: String,
        val versionCode: Int,
        val releaseNotes: String?,
        val downloadUrl: String?,
    ) : UpdateCheckState()
    data object Installing : UpdateCheckState()
    data object UpToDate : UpdateCheckState()
    data class Failed(val message: String) : UpdateCheckState()
}
