/*
 * Builds one row of the category sidebar's lazy list from a list index and turns a CategoryTab
 * into a CategoryRow. The row's selection state and its callbacks all come from the tab's key. The
 * items list is read by position, while the tabs list only decides which row gets
 * firstRowRequester.
 */
package app.lanrivia.companion.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class CategorySidebarItemContent(
    private val items: List<CategoryTab>,
    private val selectedKey: String,
    private val onFocusPreview: (String) -> Unit,
    private val onCommit: (String) -> Unit,
    private val onRequestUnlock: (String) -> Unit,
    private val tabs: List<CategoryTab>,
    private val firstRowRequester: FocusRequester,
) {
        /**
         * The index must lie inside items, or the lookup throws IndexOutOfBoundsException.
         */
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val tab = items[index]
            // Every row whose key equals selectedKey is marked selected. If tabs is empty,
            // firstOrNull yields null, the comparison is false, and no row gets the requester.
            CategoryRow(
                label = tab.label,
                appCount = tab.appCount,
                selected = tab.key == selectedKey,
                locked = tab.locked,
                onFocus = CategorySidebarFocusPreview(onFocusPreview, tab),
                onClick = { onCommit(tab.key) },
                onRequestUnlock = { onRequestUnlock(tab.key) },
                // Only the first tab's row receives the initial focus requester.
                modifier = if (tab.key == tabs.firstOrNull()?.key) Modifier.focusRequester(firstRowRequester) else Modifier,
            )
        }
    }
