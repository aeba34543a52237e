/*
 * Drives StoreApi against a MockWebServer, checking for each call which path and headers it sends
 * and how each HTTP status becomes a Result. A SavedStore holding a device token goes to the
 * /api/store/v2 routes with a Bearer header. A store with only a PIN uses routes that carry the
 * PIN in the path and send no Authorization header.
 */
package app.lanrivia.companion.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreApiTest {
    private val server = MockWebServer().apply { start() }
    private val api = StoreApi(server.url("/").toString().trimEnd('/'))
    private val pinStore = SavedStore("123456", "Demo", 0L)
    /**
     * Only the device token separates the two tiers; the pin stays 123456 in both.
     */
    private val pairedStore = pinStore.copy(deviceId = "d1", deviceToken = "tok")

    @After fun stop() = server.shutdown()

    /**
     * MockWebServer serves queued responses in order, one per request, so each answer() must come
     * before the call it serves.
     */
    private fun answer(code: Int, body: String = "") =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Throws NullPointerException, and so fails the test, if the result was a success.
     */
    private fun <T> failure(result: Result<T>): Throwable = result.exceptionOrNull()!!

    @Test fun pairMapsStatusesAndStripsQuotes() = runBlocking {
        // The extra keys tenant.extra, createdAt and more must be ignored, and the missing
        // branding must read as null.
        answer(201, """{"deviceId":"d1","deviceToken":"t1","tenant":{"name":"Demo","extra":1},"createdAt":"now","more":true}""")
        val paired = api.pair("12\"3456", label = "Living \"room\"").getOrThrow()
        assertEquals("t1", paired.deviceToken)
        assertNull(paired.branding)
        val request = server.takeRequest()
        assertEquals("/api/store/pair", request.path)
        // Quote characters are dropped from both pin and label before sending, as the expected
        // body shows.
        assertEquals("""{"pin":"123456","label":"Living room"}""", request.body.readUtf8())

        answer(404); assertTrue(failure(api.pair("1")) is InvalidPinException)
        answer(429); assertTrue(failure(api.pair("1")) is RateLimitedException)
        // A 200 answer holding an empty object is still a failure, and its message carries the
        // status.
        answer(200, "{}"); assertEquals("Pair failed: 200", failure(api.pair("1")).message)
    }

    @Test fun catalogPicksTierByTokenAndMapsStatuses() = runBlocking {
        // A body with only the tenant name checks the defaults: no sections, no uncategorized
        // apps, download counts shown and no custom home. The unknown key is ignored.
        answer(200, """{"tenant":{"name":"Demo"},"unknown":[1]}""")
        val catalog = api.fetchCatalog(pinStore).getOrThrow()
        assertEquals("Demo", catalog.tenant.name)
        assertTrue(catalog.sections.isEmpty() && catalog.uncategorized.isEmpty())
        assertTrue(catalog.showDownloadCounts)
        assertNull(catalog.customHome)
        server.takeRequest().let {
            assertEquals("/api/store/123456", it.path)
            assertNull(it.getHeader("Authorization"))
        }

        answer(200, """{"tenant":{"name":"Demo"},"showDownloadCounts":false,
            "sections":[{"id":"s1","name":"Kids","locked":true,"apps":[]}],
            "uncategorized":[{"id":"a1","name":"App","createdAt":"x"}],
            "branding":{"logoImageUrl":"logo","colors":{"primary":"#112233"}},
            "customHome":{"title":"Hi"}}""")
        val full = api.fetchCatalog(pairedStore).getOrThrow()
        assertEquals(listOf(true), full.sections.map { it.locked })
        // A missing sizeBytes reads as 0, and a customHome with only a title gets mode html.
        assertEquals(0L, full.uncategorized.single().sizeBytes)
        assertEquals("#112233", full.branding?.colors?.primary)
        assertEquals("html", full.customHome?.mode)
        server.takeRequest().let {
            assertEquals("/api/store/v2/catalog", it.path)
            assertEquals("Bearer tok", it.getHeader("Authorization"))
        }

        answer(401); assertTrue(failure(api.fetchCatalog(pairedStore)) is DeviceTokenRejectedException)
        // For the catalog, 404 means InvalidPinException on both tiers. For downloads and unlocks
        // below, 404 means NotFoundException.
        answer(404); assertTrue(failure(api.fetchCatalog(pairedStore)) is InvalidPinException)
        answer(404); assertTrue(failure(api.fetchCatalog(pinStore)) is InvalidPinException)
        answer(429); assertTrue(failure(api.fetchCatalog(pinStore)) is RateLimitedException)
    }

    @Test fun downloadInfoPicksTierByToken() = runBlocking {
        answer(200, """{"url":"http://x/a.apk","filename":"a.apk"}""")
        assertEquals("a.apk", api.fetchDownloadInfo(pinStore, "a1").getOrThrow().filename)
        assertEquals("/api/store/123456/apps/a1/download", server.takeRequest().path)

        answer(404)
        assertTrue(failure(api.fetchDownloadInfo(pairedStore, "a1")) is NotFoundException)
        server.takeRequest().let {
            assertEquals("/api/store/v2/apps/a1/download", it.path)
            assertEquals("Bearer tok", it.getHeader("Authorization"))
        }
        answer(401); assertTrue(failure(api.fetchDownloadInfo(pairedStore, "a1")) is DeviceTokenRejectedException)
    }

    @Test fun unlockNeedsTokenSendsDigitsAndMapsStatuses() = runBlocking {
        // Without a device token the unlock fails before any request is made, which the zero
        // request count confirms.
        assertTrue(api.unlockCategory(pinStore, "s1", "1234").isFailure)
        assertEquals(0, server.requestCount)

        answer(200, """{"apps":[{"id":"a9","name":"Locked app","createdAt":"x"}],"count":1}""")
        // Only the digits of 12-34 are sent, and the count key in the answer is ignored.
        assertEquals("a9", api.unlockCategory(pairedStore, "s1", "12-34").getOrThrow().single().id)
        server.takeRequest().let {
            assertEquals("/api/store/v2/categories/s1/unlock", it.path)
            assertEquals("Bearer tok", it.getHeader("Authorization"))
            assertEquals("""{"code":"1234"}""", it.body.readUtf8())
        }
        answer(403); assertTrue(failure(api.unlockCategory(pairedStore, "s1", "0")) is WrongUnlockCodeException)
        answer(404); assertTrue(failure(api.unlockCategory(pairedStore, "s1", "0")) is NotFoundException)
        answer(429); assertTrue(failure(api.unlockCategory(pairedStore, "s1", "0")) is RateLimitedException)
    }

    @Test fun updateManifestNotFoundIsSuccessHoldingNull() = runBlocking {
        // The manifest is fetched from /app/lanrivia.json, outside the store API. A 404 there is a
        // success holding null, while a 500 is a failure with an IOException.
        answer(404)
        val missing = api.fetchUpdateManifest()
        assertTrue(missing.isSuccess)
        assertNull(missing.getOrThrow())
        assertEquals("/app/lanrivia.json", server.takeRequest().path)

        answer(200, """{"versionCode":46,"versionName":"1.2.5","channel":"beta"}""")
        assertEquals(46, api.fetchUpdateManifest().getOrThrow()?.versionCode)
        answer(500); assertTrue(failure(api.fetchUpdateManifest()) is IOException)
    }
}
