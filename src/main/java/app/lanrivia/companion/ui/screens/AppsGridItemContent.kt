package app.lanrivia.companion.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

internal class AppsGridItemContent(
    private val items: List<app.lanrivia.companion.data.StoreApp>,
    private val busyAppId: String?,
    private val showDownloadCounts: Boolean,
    private val onInstall: (app.lanrivia.companion.data.StoreApp) -> Unit,
    private val firstItemFocusRequester: FocusRequester,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C498@21519L26:LazyGridDsl.kt#7791vq")
        // Scope state sits in bits 2 and 4 (4 means changed, 2 means same), and index state in
        // bits 16 and 32. A caller that already set these bits is trusted as is.
        var dirty =
            if ((changed and 6) == 0) {
                (if (composer.changed(itemScope)) 4 else 2) or changed
            } else {
                changed
            }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the masked flags equal 146 (128 + 16 + 2), with the force bit 1 clear
        // and the composer allowing a skip. For index, 16 means unchanged; 2 means the scope is
        // unchanged.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1229287273,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:498)",
                )
            }
            val app = items[index]
            composer.startReplaceGroup(303031801)
            // Only the card whose id equals busyAppId shows as busy.
            val isBusy = busyAppId == app.id
            val showCounts = showDownloadCounts
            composer.startReplaceGroup(-1375693085)
            // The click lambda is rebuilt only when onInstall or app changes, so the card
            // otherwise receives the same instance.
            val invalid = composer.changed(onInstall) or composer.changed(app)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = { onInstall(app) }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            // Only index 0 gets the focus requester, so initial focus can land on the first card.
            // With no items, nothing is attached.
            AppCard(
                app,
                isBusy,
                showCounts,
                onClick,
                if (index == 0) firstItemFocusRequester else null,
                composer,
                0x0,
                0x0,
            )
            // Closes the group opened for this item; start and end calls must stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
