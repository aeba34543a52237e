package app.lanrivia.companion.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Scope state is in bits 2 and 4, index state in bits 16 and 32. Bits already set by the
        // caller are kept.
        var dirty =
            if ((changed and 6) == 0) {
                (if (composer.changed(lazyItemScope)) 4 else 2) or changed
            } else {
                changed
            }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when scope and index are reported unchanged (mask result 146), the force bit
        // is clear and the composer permits skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            val tab = items[index]
            composer.startReplaceGroup(-1841609186)
            val label = tab.label
            val appCount = tab.appCount
            // Selection is by key equality, so at most one key shows as selected, though duplicate
            // keys would all match.
            val selected = tab.key == selectedKey
            val locked = tab.locked

            composer.startReplaceGroup(1048978085)
            // Each of the three callbacks sits in its own group, so their remembered slots stay
            // aligned. A callback is rebuilt when its handler or the tab instance changes.
            val focusInvalid = composer.changed(onFocusPreview) or composer.changedInstance(tab)
            var focusRemembered = composer.rememberedValue()
            if (focusInvalid || focusRemembered === Composer.Empty) {
                focusRemembered = { onFocusPreview(tab.key) }
                composer.updateRememberedValue(focusRemembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onFocus = focusRemembered as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(1048979871)
            val commitInvalid = composer.changed(onCommit) or composer.changedInstance(tab)
            var commitRemembered = composer.rememberedValue()
            if (commitInvalid || commitRemembered === Composer.Empty) {
                commitRemembered = { onCommit(tab.key) }
                composer.updateRememberedValue(commitRemembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = commitRemembered as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(1048981702)
            val unlockInvalid = composer.changed(onRequestUnlock) or composer.changedInstance(tab)
            var unlockRemembered = composer.rememberedValue()
            if (unlockInvalid || unlockRemembered === Composer.Empty) {
                unlockRemembered = { onRequestUnlock(tab.key) }
                composer.updateRememberedValue(unlockRemembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onUnlock = unlockRemembered as () -> Unit
            composer.endReplaceGroup()

            // Only the first tab carries the focus requester for initial focus.
            val modifier =
                if (tab.key == tabs.firstOrNull()?.key) {
                    Modifier.focusRequester(firstChipRequester)
                } else {
                    Modifier.Companion
                }
            CategoryChip(
                label,
                appCount,
                selected,
                locked,
                onFocus,
                onClick,
                onUnlock,
                modifier,
                composer,
                0x0,
                0x0,
            )
            // Closes the group opened for this tab; it must pair with that start.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
