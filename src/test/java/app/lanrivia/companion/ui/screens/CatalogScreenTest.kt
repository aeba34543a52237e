/*
 * Renders CatalogScreen with fixed sections and checks which apps it shows for the chosen
 * category, the search query and the unlock state. Two values are Compose state read inside
 * setContent, so tests can change them after show() and the screen recomposes. The callbacks
 * record their arguments in lists that the tests compare.
 */
package app.lanrivia.companion.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.lanrivia.companion.data.StoreApp
import app.lanrivia.companion.data.StoreSection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class CatalogScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Every app has 1520 downloads, the number the count labels are searched by.
     */
    private fun app(id: String, name: String) = StoreApp(id = id, name = name, downloadCount = 1520, createdAt = "x")

    private val commander = app("fc", "File Commander")
    private val speed = app("ns", "Net Speed")
    private val weather = app("wn", "Weather Now")
    private val cartoons = app("ct", "Cartoon TV")

    /**
     * Read during composition, so assigning a new map makes the shown screen recompose.
     */
    private var unlocked by mutableStateOf(emptyMap<String, List<StoreApp>>())
    private var showCounts by mutableStateOf(true)
    private val unlockCalls = mutableListOf<Pair<String, String>>()
    private val recorded = mutableListOf<String>()

    private fun show() = rule.setContent {
        // Tools holds two apps, Kids is locked and arrives with no apps, and Weather Now is
        // uncategorized.
        CatalogScreen(
            storeName = "Northwind", logoUrl = null, loading = false, error = null,
            sections = listOf(
                StoreSection("tools", "Tools", apps = listOf(commander, speed)),
                StoreSection("kids", "Kids", locked = true, apps = emptyList()),
            ),
            uncategorizedApps = listOf(weather), busyAppId = null, showDownloadCounts = showCounts,
            unlockedSections = unlocked, unlockBusy = false, unlockError = null,
            onSwitchStore = {}, onRefresh = {}, onInstall = {},
            onUnlockSection = { id, code -> unlockCalls += id to code }, onClearUnlockError = {},
            recentSearches = emptyList(), onRecordSearch = { recorded += it }, onClearRecentSearches = {},
        )
    }

    @Test fun categoryAndQueryChooseTheApps() {
        show()
        // Tools, the first section, is shown at start, so its apps appear and the uncategorized
        // one does not. Uncategorized apps are listed under Other apps.
        rule.onNodeWithText("File Commander").assertExists()
        rule.onNodeWithText("Weather Now").assertDoesNotExist()
        rule.onNodeWithText("Other apps").performClick()
        rule.onNodeWithText("Weather Now").assertExists()
        rule.onNodeWithText("File Commander").assertDoesNotExist()

        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("speed")
        // The query finds Net Speed even though it sits in Tools while Other apps is chosen, and
        // it matches regardless of case.
        rule.onNodeWithText("Net Speed").assertExists()
        rule.onNodeWithText("Weather Now").assertDoesNotExist()
        field.performImeAction()
        field.performTextReplacement("COMMANDER")
        rule.onNodeWithText("File Commander").assertExists()
        rule.onNodeWithText("Net Speed").assertDoesNotExist()
        // Only the IME action records a search; typing or replacing text does not, so only speed
        // is recorded.
        assertEquals(listOf("speed"), recorded)
    }

    @Test fun lockedCategoryShowsItsAppsOnlyOnceUnlocked() {
        show()
        rule.onNodeWithText("Kids").performClick()
        // A locked section shows a prompt instead of apps, and no Tools app stays visible.
        rule.onNodeWithText("Kids is locked. Enter its code to see its apps.").assertExists()
        rule.onNodeWithText("File Commander").assertDoesNotExist()
        rule.onNodeWithText("Code").performTextInput("2468")
        rule.onNodeWithText("Unlock").performClick()
        assertEquals(listOf("kids" to "2468"), unlockCalls)

        // Giving the section its unlocked apps shows them and removes the code field.
        unlocked = mapOf("kids" to listOf(cartoons))
        rule.onNodeWithText("Cartoon TV").assertExists()
        rule.onNodeWithText("Code").assertDoesNotExist()
    }

    @Test fun downloadCountsOnlyWhenTheStoreShowsThem() {
        show()
        // Two labels, one for each Tools app on screen.
        rule.onAllNodesWithText("1520 downloads").assertCountEquals(2)
        showCounts = false
        rule.onAllNodesWithText("1520 downloads").assertCountEquals(0)
    }
}
