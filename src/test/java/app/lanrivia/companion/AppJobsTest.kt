package app.lanrivia.companion

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lanrivia.companion.data.SavedStore
import app.lanrivia.companion.data.StorePreferences
import app.lanrivia.companion.data.dataStore
import app.lanrivia.companion.stub.StoreBackendStub
import java.io.File
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Each job of the app, run through LanriViaApp and MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class AppJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = StorePreferences(context)
    private var stub = StoreBackendStub()
    private var scenario: ActivityScenario<MainActivity>? = null
    private var downloads = 0L

    @Before fun startBackend() {
        runBlocking { context.dataStore.edit { it.clear() } }
        start(stub)
    }

    @After fun stop() {
        scenario?.close()
        stub.stop()
    }

    private fun start(backend: StoreBackendStub) {
        val url = backend.start()
        backend.update = null
        System.setProperty("lanrivia.storeUrl", url)
        System.setProperty("lanrivia.crashUrl", url)
    }

    private fun launch(vararg stores: Pair<String, String>) {
        runBlocking { stores.forEach { (pin, name) -> prefs.upsertStore(pin, name, null) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun saved(): List<SavedStore> = runBlocking { prefs.savedStores.first() }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun await(text: String) = rule.waitUntil(10_000) { count(text) > 0 }

    private fun awaitGone(text: String) = rule.waitUntil(10_000) { count(text) == 0 }

    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    private fun type(text: String) = rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text)

    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun spinners() =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().size

    /** Plays the platform's part in a download: fetches the file, stores it, reports the end. */
    private fun finishDownload(success: Boolean = true): DownloadManager.Request {
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        rule.waitUntil(10_000) { manager.requestCount > downloads }
        val id = downloads++
        val request = manager.getRequest(id)
        val shadow = shadowOf(request)
        if (success) {
            val file = File(shadow.destination.path!!).apply { parentFile!!.mkdirs() }
            URL(shadow.uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        }
        shadow.status = if (success) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        rule.waitForIdle()
        return request
    }

    private fun assertInstallerFor(request: DownloadManager.Request, url: String) {
        val shadow = shadowOf(request)
        assertEquals(url, shadow.uri.toString())
        assertTrue(File(shadow.destination.path!!).length() > 0)
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://downloads/all_downloads/${downloads - 1}", intent.data.toString())
    }

    private fun webView(): WebView {
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        var found: WebView? = null
        scenario!!.onActivity { found = find(it.window.decorView) }
        return found!!
    }

    @Test fun launchUploadsThePendingReportAndTracksTheSession() {
        val crash = File(context.filesDir, "last_crash.txt")
        val session = File(context.filesDir, "session_open.txt")
        crash.writeText("thread=main\njava.lang.IllegalStateException: boom")
        session.writeText("open")
        (context as LanriViaApp).onCreate()
        rule.waitUntil(10_000) { stub.crashReports.isNotEmpty() && !crash.exists() }
        val report = stub.crashReports.single()
        assertTrue(report.contains("abnormalPreviousExit=true"))
        assertTrue(report.contains("-- crash --\nthread=main\njava.lang.IllegalStateException: boom"))
        assertTrue(session.exists())

        launch()
        await("Enter your store PIN")
        scenario!!.moveToState(Lifecycle.State.CREATED)
        assertFalse(session.exists())
    }

    @Test fun firstRouteFollowsTheSavedStores() {
        launch()
        await("Enter your store PIN")
        scenario!!.close()

        launch("482913" to "Northwind Media")
        await("Switch store")
        back()
        await("Saved stores")
        await("PIN 482913")
    }

    @Test fun updateCheckShowsTheUpdateAndInstallsIt() {
        stub.update = StoreBackendStub().update
        launch()
        await("Version 1.2.5 (build 46) is available.")
        await("Faster catalog loading.")
        click("Not now")
        awaitGone("Update available")

        click("Check for updates")
        await("Install version 1.2.5")
        click("Install version 1.2.5")
        assertInstallerFor(finishDownload(), "${stub.baseUrl}/files/lanrivia-1.2.5.apk")

        stub.update = stub.update!!.copy(versionCode = 45)
        click("Check for updates")
        await("✓ Up to date")
    }

    @Test fun pinPairsAndOpensTheCatalog() {
        launch()
        await("Enter your store PIN")
        type("000000")
        click("Connect")
        await("Invalid PIN.")
        assertEquals(1, count("Enter your store PIN"))

        type("482913")
        click("Connect")
        await("Switch store")
        await("Northwind Media")
        val store = saved().single()
        assertEquals("482913", store.pin)
        assertTrue(store.deviceToken != null)
    }

    @Test fun homeListsOpensAndForgetsStores() {
        launch("482913" to "Northwind Media", "735102" to "Harbor Hotel")
        await("Switch store")
        back()
        await("PIN 735102")
        await("PIN 482913")

        rule.onAllNodesWithContentDescription("Forget PIN")[saved().indexOfFirst { it.pin == "735102" }].performClick()
        rule.waitUntil(10_000) { saved().size == 1 }
        awaitGone("PIN 735102")
        assertEquals("482913", saved().single().pin)

        click("Northwind Media")
        await("Switch store")
        back()
        rule.onAllNodesWithContentDescription("Forget PIN").onFirst().performClick()
        await("Tap Add a PIN and enter your 6-digit PIN to connect.")
        click("Add a PIN")
        await("Enter your store PIN")
    }

    @Test fun catalogDropsARejectedTokenAndLoadsByPin() {
        runBlocking { prefs.recordPairing("482913", "device-x", "revoked-token", "Northwind Media", null) }
        launch()
        await("File Commander")
        listOf("Northwind Media", "Tools", "Kids", "Other apps", "Net Speed", "1520 downloads").forEach { await(it) }
        assertNull(saved().single().deviceToken)
    }

    @Test fun searchNarrowsTheAppsAndRemembersQueries() {
        launch("482913" to "Northwind Media")
        await("File Commander")
        val field = rule.onAllNodes(hasSetTextAction()).onFirst()
        field.performTextReplacement("speed")
        awaitGone("File Commander")
        await("Net Speed")
        field.performImeAction()
        field.performTextReplacement("Weather")
        field.performImeAction()
        field.performTextClearance()
        await("speed")
        await("Weather")
        assertEquals(listOf("Weather", "speed"), runBlocking { prefs.recentSearches.first() })

        click("Clear recent searches")
        awaitGone("Recent:")
    }

    @Test fun unlockOpensALockedCategory() {
        launch("482913" to "Northwind Media")
        await("File Commander")
        click("Kids")
        await("Kids is locked. Enter its code to see its apps.")
        val code = rule.onNodeWithText("Code")
        code.performTextReplacement("1111")
        click("Unlock")
        await("Incorrect code. Try again.")
        code.performTextReplacement("2468")
        click("Unlock")
        await("Cartoon TV")
    }

    @Test fun installDownloadsTheAppAndOpensTheInstaller() {
        launch("482913" to "Northwind Media")
        await("File Commander")
        val idle = spinners()
        click("File Commander")
        rule.waitUntil(10_000) { spinners() == idle + 1 }
        assertInstallerFor(finishDownload(), "${stub.baseUrl}/files/file-commander.apk")
        assertEquals(idle, spinners())

        click("Net Speed")
        finishDownload(success = false)
        assertEquals("Download failed (see system notifications).", ShadowToast.getTextOfLatestToast())
    }

    @Test fun customHomeComesFirstThenTheStore() {
        launch("735102" to "Harbor Hotel")
        await("Welcome to Harbor Hotel")
        assertTrue(shadowOf(webView()).lastLoadDataWithBaseURL.data.contains("<p>Enjoy your stay.</p>"))
        click("Enter Store")
        await("Room Service")
        assertEquals(0, rule.onAllNodesWithText("downloads", substring = true).fetchSemanticsNodes().size)
        scenario!!.close()
        stub.stop()

        val data = File.createTempFile("stores", ".json")
        data.writeText(File("stubs/stores.json").readText()
            .replace("\"html\": \"<p>Enjoy your stay.</p>\"", "\"mode\": \"video\", \"videoUrl\": \"file:///nonexistent/intro.mp4\""))
        stub = StoreBackendStub(data)
        start(stub)
        launch()
        await("Skip to store")
        // ExoPlayer's own thread runs on the device clock: let it pass while the error comes.
        rule.waitUntil(10_000) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            count("Guest apps") > 0
        }
    }

    @Test fun browserLoadsAddressesAndSideloadsApks() {
        launch()
        await("Enter your store PIN")
        click("Browse store")
        await("Sideload Browser")
        type("example.com")
        click("Vai alla pagina web")
        assertEquals("https://example.com", shadowOf(webView()).lastLoadedUrl)

        type("${stub.baseUrl}/files/net-speed.apk")
        click("Vai alla pagina web")
        assertInstallerFor(finishDownload(), "${stub.baseUrl}/files/net-speed.apk")
    }
}
