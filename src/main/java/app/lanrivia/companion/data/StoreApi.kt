package app.lanrivia.companion.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin HTTP client for the store backend. Two access tiers:
 *
 *  - **Per-PIN** (`/api/store/{pin}`): used by stores that have no device token.
 *  - **Per-device** (`/api/store/v2/...`): paired stores authenticate with their device
 *    token (`Authorization: Bearer`) for the catalog, downloads and the unlock flow.
 *    Pairing goes through `POST /api/store/pair`.
 *
 * [fetchCatalog] / [fetchDownloadInfo] pick the tier from [SavedStore.deviceToken].
 *
 * Notable errors:
 *   - [InvalidPinException] — a 404 from the pairing or per-PIN catalog route.
 *   - [NotFoundException] — a 404 from the download or unlock route.
 *   - [DeviceTokenRejectedException] — a 401 for a saved device token.
 *   - [WrongUnlockCodeException] — a 403 on the unlock endpoint.
 *   - [RateLimitedException] — any 429.
 */
class StoreApi(private val baseUrl: String = System.getProperty("lanrivia.storeUrl") ?: "https://catalog-host.example") {

    /**
     * A call waits up to 10 s to connect and 20 s between reads before it fails with an
     * IOException inside the Result.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Unknown fields in responses are skipped, so extra server fields don't make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Pairs an entered PIN (with an optional [label]), returning the server's [PairResponse].
     * Double quotes are stripped from both values before they go into the JSON body.
     *
     * @throws InvalidPinException if the PIN doesn't resolve (404)
     * @throws RateLimitedException on a 429
     */
    suspend fun pair(pin: String, label: String? = null): Result<PairResponse> =
        withContext(Dispatchers.IO) {
            // runCatching turns status exceptions and network IOExceptions into a failed Result.
            // The @throws tags describe the Result's exception; nothing is thrown to the caller.
            runCatching {
                // Double quotes are stripped; JsonPrimitive quotes and escapes every other
                // character, so the body stays valid JSON.
                val clean = pin.replace("\"", "")
                val body = buildString {
                    append("{\"pin\":").append(JsonPrimitive(clean))
                    if (label != null) append(",\"label\":").append(JsonPrimitive(label.replace("\"", "")))
                    append("}")
                }.toRequestBody(jsonMediaType)
                val request = Request.Builder().url("$baseUrl/api/store/pair").post(body).build()
                // use closes the response on every branch, including the ones that throw, so
                // connections are returned to the client's pool.
                client.newCall(request).execute().use { response ->
                    val bodyText = response.body?.string().orEmpty()
                    when (response.code) {
                        // Pairing succeeds only on 201. A 200 falls through to the IOException
                        // branch.
                        201 -> json.decodeFromString<PairResponse>(bodyText)
                        404 -> throw InvalidPinException()
                        429 -> throw RateLimitedException()
                        else -> throw IOException("Pair failed: ${response.code}")
                    }
                }
            }
        }

    /**
     * Fetches a store's app catalog over the tier that matches the store:
     *  - a store with a [SavedStore.deviceToken] uses the per-device `/api/store/v2/catalog` route;
     *  - a store without one uses the per-PIN `/api/store/{pin}` route.
     */
    suspend fun fetchCatalog(store: SavedStore): Result<StoreCatalog> = withContext(Dispatchers.IO) {
        // execute() blocks the thread, so every call runs on Dispatchers.IO instead of the
        // caller's dispatcher.
        runCatching {
            val token = store.deviceToken
            // A non-null token always selects the v2 route. The PIN is then not sent, even if one
            // is saved.
            val request = if (token != null) {
                Request.Builder()
                    .url("$baseUrl/api/store/v2/catalog")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()
            } else {
                Request.Builder().url("$baseUrl/api/store/${store.pin}").get().build()
            }
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                when (response.code) {
                    200 -> json.decodeFromString<StoreCatalog>(body)
                    401 -> throw DeviceTokenRejectedException()
                    // On the device-token route a 404 also becomes InvalidPinException, the same
                    // error as a bad PIN.
                    404 -> throw InvalidPinException()
                    429 -> throw RateLimitedException()
                    else -> throw IOException("Unexpected response ${response.code}")
                }
            }
        }
    }

    /**
     * Fetches the download info for one app over the tier that matches the store, like
     * [fetchCatalog]: stores with a device token use the per-device route, the others the
     * per-PIN route.
     *
     * @throws NotFoundException on a 404
     * @throws DeviceTokenRejectedException if a saved token was rejected (401)
     * @throws RateLimitedException on a 429
     */
    suspend fun fetchDownloadInfo(store: SavedStore, appId: String): Result<DownloadInfo> =
        withContext(Dispatchers.IO) {
            runCatching {
                val token = store.deviceToken
                val request = if (token != null) {
                    Request.Builder()
                        .url("$baseUrl/api/store/v2/apps/$appId/download")
                        .header("Authorization", "Bearer $token")
                        .get()
                        .build()
                } else {
                    Request.Builder()
                        .url("$baseUrl/api/store/${store.pin}/apps/$appId/download")
                        .get()
                        .build()
                }
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    when (response.code) {
                        200 -> json.decodeFromString<DownloadInfo>(body)
                        401 -> throw DeviceTokenRejectedException()
                        404 -> throw NotFoundException()
                        429 -> throw RateLimitedException()
                        else -> throw IOException("Unexpected response ${response.code}")
                    }
                }
            }
        }

    /**
     * Redeems a numeric [code] against one of a **paired** store's categories, returning the
     * apps the unlock reveals. Only the digits of [code] are sent.
     *
     * A wrong code comes back 403 → [WrongUnlockCodeException]. This is a per-device route and
     * requires a saved [SavedStore.deviceToken]; without one an [IOException] is returned.
     *
     * @throws NotFoundException if the category is not found (404)
     * @throws DeviceTokenRejectedException if the saved token was rejected (401)
     * @throws RateLimitedException on a 429
     */
    suspend fun unlockCategory(
        store: SavedStore,
        categoryId: String,
        code: String
    ): Result<List<StoreApp>> = withContext(Dispatchers.IO) {
        runCatching {
            // This check runs inside runCatching, so a store without a token gets a failed Result
            // rather than a thrown exception, and no request is sent.
            val token = store.deviceToken
                ?: throw IOException("This store isn't paired yet \u2014 refresh and try again")
            // Only digits are kept, so "12-34" is sent as "1234" and a code with no digits is sent
            // as an empty string. Digits need no JSON escaping, so the body stays well formed.
            val cleanCode = code.filter { it.isDigit() }
            val body = "{\"code\":\"$cleanCode\"}".toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("$baseUrl/api/store/v2/categories/$categoryId/unlock")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            client.newCall(request).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                when (response.code) {
                    // Only the apps list is returned. Any other fields in the unlock response are
                    // dropped.
                    200 -> json.decodeFromString<UnlockResponse>(bodyText).apps
                    401 -> throw DeviceTokenRejectedException()
                    403 -> throw WrongUnlockCodeException()
                    404 -> throw NotFoundException()
                    429 -> throw RateLimitedException()
                    else -> throw IOException("Unexpected response ${response.code}")
                }
            }
        }
    }

    /**
     * Fetches the app's own update manifest from `/app/lanrivia.json`.
     *
     * Returns null on a 404 so callers can treat a missing manifest as "nothing published".
     * Any other non-200 is surfaced as an exception through [Result].
     *
     * @throws RateLimitedException on a 429
     */
    suspend fun fetchUpdateManifest(): Result<UpdateManifest?> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url("$baseUrl/app/lanrivia.json").get().build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                when (response.code) {
                    200 -> json.decodeFromString<UpdateManifest>(body)
                    // A 404 gives a successful Result holding null, not a failure, so callers must
                    // check for null as well as for failure.
                    404 -> null
                    429 -> throw RateLimitedException()
                    else -> throw IOException("Unexpected response ${response.code}")
                }
            }
        }
    }
}
