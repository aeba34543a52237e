package app.lanrivia.companion.ui.screens

// Maps a list index to the stable key of the tab at that index.
internal class CategorySidebarItemKey(private val key: (CategoryTab) -> Any, private val items: List<CategoryTab>) : (Int) -> Any {
        /**
         * The index must be within items, or the lookup throws.
         */
        override fun invoke(index: Int): Any = key(items[index])
    }
