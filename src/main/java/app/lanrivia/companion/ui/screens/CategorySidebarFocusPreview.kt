package app.lanrivia.companion.ui.screens

/** Forwards the key of a focused sidebar tab to the preview callback. */
internal class CategorySidebarFocusPreview(
    private val onFocusPreview: (String) -> Unit,
    private val tab: CategoryTab,
) : Function0<Unit> {
    /**
     * Every call passes the key of the tab captured at construction.
     */
    override fun invoke() {
        onFocusPreview(tab.key)
    }
}
