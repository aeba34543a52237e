package app.lanrivia.companion.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scrolls the requester's content into view. */
internal suspend fun categoryRowBringIntoView(requester: BringIntoViewRequester) {
    // This suspends, so it must run inside a coroutine, not directly during composition.
    requester.bringIntoView()
}
