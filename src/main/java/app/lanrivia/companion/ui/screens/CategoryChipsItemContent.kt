/*
 * Draws one CategoryChip for the tab at a lazy-row index, marking it selected when its key equals
 * selectedKey and wiring focus, click and unlock handlers that each pass the tab's key.
 */
package app.lanrivia.companion.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class CategoryChipsItemContent(
    private val items: List<CategoryTab>,
    private val selectedKey: String,
    private val onFocusPreview: (String) -> Unit,
    private val onCommit: (String) -> Unit,
    private val onRequestUnlock: (String) -> Unit,
    private val tabs: List<CategoryTab>,
    private val firstChipRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
            // items is indexed to pick this chip's tab, while tabs decides which chip counts as
            // first, so the two lists are separate inputs.
            val tab = items[index]
            val selected = tab.key == selectedKey

            // A callback is rebuilt when its handler or the tab instance changes.
            val onFocus = remember(onFocusPreview, tab) { { onFocusPreview(tab.key) } }
            val onClick = remember(onCommit, tab) { { onCommit(tab.key) } }
            val onUnlock = remember(onRequestUnlock, tab) { { onRequestUnlock(tab.key) } }

            // Only the first tab carries the focus requester for initial focus.
            val modifier =
                if (tab.key == tabs.firstOrNull()?.key) {
                    // Matching by key against tabs means an empty tabs list yields null, which no
                    // String key equals, so then no chip gets the requester.
                    Modifier.focusRequester(firstChipRequester)
                } else {
                    Modifier
                }
            // Arguments are positional, so reordering them changes which value each CategoryChip
            // parameter receives.
            CategoryChip(
                tab.label,
                tab.appCount,
                selected,
                tab.locked,
                onFocus,
                onClick,
                onUnlock,
                modifier,
            )
    }
}
