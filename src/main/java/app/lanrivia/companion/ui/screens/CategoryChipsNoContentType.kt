/*
 * Content-type function that returns null for any item, ignoring its argument.
 */
package app.lanrivia.companion.ui.screens

internal object CategoryChipsNoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
