package app.lanrivia.companion.ui.screens

// Maps a list index to the content type of the tab at that index.
internal class CategorySidebarContentType(private val contentType: (CategoryTab) -> Any?, private val items: List<CategoryTab>) : (Int) -> Any? {
        /**
         * The index must be within items, or the lookup throws.
         */
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
