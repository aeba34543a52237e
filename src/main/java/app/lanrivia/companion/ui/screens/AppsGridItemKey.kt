package app.lanrivia.companion.ui.screens

/**
 * Maps a grid index to the key of the item at that index.
 */
internal class AppsGridItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The key depends on both the index and the item; an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
