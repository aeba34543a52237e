/*
 * Gives every grid item a null content type after indexing items.
 */
package app.lanrivia.companion.ui.screens

internal class AppsGridContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
