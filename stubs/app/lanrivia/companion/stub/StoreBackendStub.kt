/*
 * Stand-in for the store backend and the crash report endpoint, which can't be had here: a small
 * working server on 127.0.0.1 (okhttp's MockWebServer with this Dispatcher) serving only the
 * routes the app calls, from the stores and the update manifest in stubs/stores.json. Pairing
 * issues device tokens, the token or the PIN selects the store, locked sections open per device
 * with their code, repeated failures are answered 429, and crash reports are kept.
 */
package app.lanrivia.companion.stub

import app.lanrivia.companion.data.DownloadInfo
import app.lanrivia.companion.data.PairResponse
import app.lanrivia.companion.data.StoreApp
import app.lanrivia.companion.data.StoreCatalog
import app.lanrivia.companion.data.UnlockResponse
import app.lanrivia.companion.data.UpdateManifest
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StoreBackendStub(dataFile: File = File("stubs/stores.json")) : Dispatcher() {
    @Serializable
    class StubStore(val pin: String, val catalog: StoreCatalog, val codes: Map<String, String> = emptyMap())

    @Serializable
    class StubData(val stores: List<StubStore>, val update: UpdateManifest? = null)

    private class Device(val token: String, val store: StubStore, val unlocked: MutableSet<String> = mutableSetOf())

    private val json = Json { ignoreUnknownKeys = true }
    private val data = json.decodeFromString<StubData>(dataFile.readText())
    private val devices = mutableMapOf<String, Device>()
    private val failures = mutableMapOf<String, MutableList<Long>>()

    /** The manifest served at /app/lanrivia.json; null answers 404. */
    var update: UpdateManifest? = data.update
    /** Bodies of the crash reports received, oldest first. */
    val crashReports: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val server = MockWebServer().also { it.dispatcher = this }
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return baseUrl
    }

    fun stop() = server.shutdown()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val parts = path.trim('/').split('/')
        val post = request.method == "POST"
        return when {
            post && path == "/api/store/pair" -> pair(request.body.readUtf8())
            post && path == "/api/crash-report" -> status(204).also { crashReports += request.body.readUtf8() }
            path == "/app/lanrivia.json" ->
                update?.let { ok(json.encodeToString(it.copy(downloadUrl = it.downloadUrl?.let { url -> baseUrl + url }))) }
                    ?: status(404)
            path.startsWith("/files/") -> file(parts.last())
            path == "/api/store/v2/catalog" -> withDevice(request) { catalog(it.store, it.unlocked) }
            parts.size == 6 && parts[2] == "v2" && parts[3] == "apps" && parts[5] == "download" ->
                withDevice(request) { download(it.store, parts[4]) }
            post && parts.size == 6 && parts[2] == "v2" && parts[3] == "categories" && parts[5] == "unlock" ->
                withDevice(request) { unlock(it, parts[4], request.body.readUtf8()) }
            parts.size == 3 && parts[1] == "store" -> byPin(parts[2]) { catalog(it, emptySet()) }
            parts.size == 6 && parts[3] == "apps" && parts[5] == "download" -> byPin(parts[2]) { download(it, parts[4]) }
            else -> status(404)
        }
    }

    private fun pair(body: String): MockResponse {
        if (limited(PIN_CLIENT)) return status(429)
        val pin = json.parseToJsonElement(body).jsonObject["pin"]?.jsonPrimitive?.content
        val store = data.stores.firstOrNull { it.pin == pin } ?: return fail(PIN_CLIENT, 404)
        val token = UUID.randomUUID().toString()
        devices[token] = Device(token, store)
        val paired = PairResponse("device-${devices.size}", token, store.catalog.tenant, Instant.now().toString(), store.catalog.branding)
        return ok(json.encodeToString(paired)).setResponseCode(201)
    }

    private fun byPin(pin: String, answer: (StubStore) -> MockResponse): MockResponse {
        if (limited(PIN_CLIENT)) return status(429)
        return answer(data.stores.firstOrNull { it.pin == pin } ?: return fail(PIN_CLIENT, 404))
    }

    private fun withDevice(request: RecordedRequest, answer: (Device) -> MockResponse): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ") ?: return status(401)
        if (limited(token)) return status(429)
        return answer(devices[token] ?: return status(401))
    }

    /** Locked sections come without their apps until this device has unlocked them. */
    private fun catalog(store: StubStore, unlocked: Set<String>): MockResponse = ok(json.encodeToString(
        store.catalog.copy(sections = store.catalog.sections.map {
            if (it.locked && it.id !in unlocked) it.copy(apps = emptyList()) else it
        }),
    ))

    private fun download(store: StubStore, appId: String): MockResponse {
        val app = apps(store).firstOrNull { it.id == appId } ?: return status(404)
        return ok(json.encodeToString(DownloadInfo("$baseUrl/files/$appId.apk", "$appId.apk", app.sizeBytes)))
    }

    private fun unlock(device: Device, categoryId: String, body: String): MockResponse {
        val section = device.store.catalog.sections.firstOrNull { it.id == categoryId } ?: return status(404)
        val code = json.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.content
        if (code != device.store.codes[categoryId]) return fail(device.token, 403)
        device.unlocked += categoryId
        return ok(json.encodeToString(UnlockResponse(section.apps)))
    }

    /** The APKs the download infos and the manifest name: a small zip each. */
    private fun file(name: String): MockResponse {
        val known = data.stores.flatMap { apps(it) }.map { "${it.id}.apk" } + listOfNotNull(update?.downloadUrl?.substringAfterLast('/'))
        if (name !in known) return status(404)
        val bytes = ByteArrayOutputStream()
        // Each APK served here is a zip holding only an AndroidManifest.xml written as plain-text
        // XML naming the file's base name as its package, with no code and no signature. A real
        // APK carries its manifest as compiled binary XML and must be signed, so Android would
        // refuse to install these bytes.
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"${name.removeSuffix(".apk")}\"/>".toByteArray())
        }
        return status(200).setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(bytes.toByteArray()))
    }

    private fun apps(store: StubStore): List<StoreApp> = store.catalog.sections.flatMap { it.apps } + store.catalog.uncategorized

    private fun limited(client: String): Boolean =
        failures[client].orEmpty().count { it > System.currentTimeMillis() - WINDOW_MS } >= MAX_FAILURES

    private fun fail(client: String, code: Int): MockResponse {
        failures.getOrPut(client) { mutableListOf() } += System.currentTimeMillis()
        return status(code)
    }

    private fun ok(body: String) = status(200).setHeader("Content-Type", "application/json").setBody(body)

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private companion object {
        const val PIN_CLIENT = "pin"
        const val MAX_FAILURES = 5
        const val WINDOW_MS = 60_000L
    }
}
