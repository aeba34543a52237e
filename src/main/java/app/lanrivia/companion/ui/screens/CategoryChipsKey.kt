/*
 * Turns an item-based key function into an index-based one by reading the tab at that index.
 */
package app.lanrivia.companion.ui.screens

internal class CategoryChipsKey(
    private val key: Function1<CategoryTab, Any>,
    private val items: List<CategoryTab>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
