package app.lanrivia.companion.ui.screens

// Default content type for sidebar items: none.
@Suppress("ktlint:standard:function-naming")
internal object CategorySidebarNoContentType : (CategoryTab) -> Any? {
    /**
     * Null gives every tab the same, unspecified content type.
     */
    override fun invoke(item: CategoryTab): Any? = null
}
