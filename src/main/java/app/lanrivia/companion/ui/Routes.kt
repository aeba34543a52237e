/*
 * Route strings for navigation; catalog(pin) fills CATALOG's placeholder.
 */
package app.lanrivia.companion.ui

object Routes {
    const val HOME = "home"
    const val PIN = "pin"
    const val BROWSER = "browser"
    const val CATALOG = "catalog/{pin}"
    fun catalog(pin: String) = "catalog/$pin"
}
