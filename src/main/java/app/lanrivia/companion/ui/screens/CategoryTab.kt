/*
 * Holds a tab's key, label, count and apps, plus an unlocked-by-default flag.
 */
package app.lanrivia.companion.ui.screens

import app.lanrivia.companion.data.StoreApp

internal data class CategoryTab(
    val key: String,
    val label: String,
    val appCount: Int,
    val apps: List<StoreApp>,
    val locked: Boolean = false
)
