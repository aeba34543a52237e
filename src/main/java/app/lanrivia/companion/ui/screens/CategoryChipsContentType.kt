/*
 * Turns an item-based content-type function into an index-based one by reading the CategoryTab at
 * that index.
 */
package app.lanrivia.companion.ui.screens

internal class CategoryChipsContentType(
    private val contentType: Function1<CategoryTab, Any?>,
    private val items: List<CategoryTab>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
