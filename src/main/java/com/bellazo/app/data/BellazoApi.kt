/*
 * Wraps the backend HTTP API as a singleton of suspend calls that each encode a request object to
 * JSON, send it through the private request helper, and decode the response text into a typed
 * object. All calls share one OkHttpClient, one lenient Json instance and the mutable token, which
 * the helper turns into a Bearer Authorization header whenever it is set. A non-2xx answer becomes
 * ApiException with the server's detail text and status code. Only logout swallows errors. Login
 * and register return the auth response without storing its token, so callers must assign token
 * before authenticated calls.
 */
package com.bellazo.app.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Клиент к API бэкенда.
 * Авторизация — Bearer-токен, полученный на /api/auth/login или /register.
 */
object BellazoApi {

    const val BASE_URL = "https://app-server.example"

    /** The system property `bellazo.baseUrl` points the client at another server (a local stand-in). */
    private val baseUrl: String get() = System.getProperty("bellazo.baseUrl") ?: BASE_URL

    /**
     * Unknown keys are ignored, so extra fields the server adds to a response do not make decoding
     * fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * One client is shared by every call, so connections are pooled and the same timeouts apply to
     * all requests.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Written by login code or the background worker and read on each request, possibly from
     * different threads; volatile makes each request see the latest assignment.
     */
    @Volatile
    var token: String? = null

    /**
     * Returns an empty string when there is no token, which request takes as the signal to omit
     * the Authorization header entirely.
     */
    private fun authHeader(): String = token?.let { "Bearer $it" } ?: ""

    /** Сырой запрос. Бросает IOException при сетевой ошибке и ApiException при статусе ≠ 2xx. */
    private fun request(method: String, path: String, body: String? = null): String {
        // The path is appended as is, so every path passed in must start with a slash and carry
        // any query string already encoded.
        val req = Request.Builder()
            .url(baseUrl + path)
            // OkHttp требует тело у POST, поэтому без тела шлём пустое
            .method(method, body?.toRequestBody(jsonType) ?: if (method == "POST") "".toRequestBody(jsonType) else null)
            .apply { if (authHeader().isNotEmpty()) header("Authorization", authHeader()) }
            .build()
        // The body is read to a string before the status check so the error text is available, and
        // use closes the response on both the success and the throwing path.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // If the error body parses as the error JSON, its detail is used; otherwise the
                // raw text is used, or for a blank body a generated message, e.g. a 404 with no
                // body becomes "ошибка 404".
                val detail = runCatching { json.decodeFromString<ErrorResponse>(text).detail }
                    .getOrElse { text.ifBlank { "ошибка ${resp.code}" } }
                throw ApiException(detail, resp.code)
            }
            return text
        }
    }

    // ── Auth ──────────────────────────────────────────────────────────────

    suspend fun login(username: String, password: String): AuthResponse {
        val body = json.encodeToString(LoginRequest.serializer(), LoginRequest(username, password))
        // The returned AuthResponse is not used to set token here.
        return json.decodeFromString(AuthResponse.serializer(), request("POST", "/api/auth/login", body))
    }

    suspend fun register(username: String, password: String, promo: String?): AuthResponse {
        // A blank or whitespace-only promo code is sent as null rather than as the blank string.
        val code = promo?.takeIf { it.isNotBlank() }
        val body = json.encodeToString(RegisterRequest.serializer(), RegisterRequest(username, password, code))
        return json.decodeFromString(AuthResponse.serializer(), request("POST", "/api/auth/register", body))
    }

    suspend fun me(): UserDto =
        json.decodeFromString(UserDto.serializer(), request("GET", "/api/auth/me"))

    /** Смена логина/ника. */
    suspend fun changeUsername(username: String): SimpleResponse {
        val body = json.encodeToString(ChangeUsernameRequest.serializer(), ChangeUsernameRequest(username))
        return json.decodeFromString(SimpleResponse.serializer(), request("POST", "/api/profile/username", body))
    }

    /**
     * runCatching discards network errors, non-2xx statuses and anything else thrown, so logout
     * never fails for the caller.
     */
    suspend fun logout() { runCatching { request("POST", "/api/auth/logout") } }

    // ── Wallet ────────────────────────────────────────────────────────────

    suspend fun balance(): BalanceResponse =
        json.decodeFromString(BalanceResponse.serializer(), request("GET", "/api/wallet/balance"))

    suspend fun createPayment(amount: Long): PaymentCreateResponse {
        val body = json.encodeToString(PaymentCreateRequest.serializer(), PaymentCreateRequest(amount))
        return json.decodeFromString(PaymentCreateResponse.serializer(),
            request("POST", "/api/wallet/yookassa/create", body))
    }

    /**
     * The id is a Long, so interpolating it needs no URL encoding.
     */
    suspend fun paymentStatus(invoiceId: Long): PaymentStatusResponse =
        json.decodeFromString(PaymentStatusResponse.serializer(),
            request("GET", "/api/wallet/yookassa/status?invoice_id=$invoiceId"))

    suspend fun walletHistory(): HistoryResponse =
        json.decodeFromString(HistoryResponse.serializer(), request("GET", "/api/wallet/history"))

    suspend fun reconcile(): ReconcileResponse =
        json.decodeFromString(ReconcileResponse.serializer(),
            request("POST", "/api/wallet/yookassa/reconcile"))

    // ── Keys ──────────────────────────────────────────────────────────────

    suspend fun keys(): KeysResponse =
        json.decodeFromString(KeysResponse.serializer(), request("GET", "/api/keys"))

    suspend fun claimTrial(): SimpleResponse {
        // The trial claim sends a fixed body built from SimpleResponse holding "ok".
        val body = json.encodeToString(SimpleResponse.serializer(), SimpleResponse("ok"))
        return json.decodeFromString(SimpleResponse.serializer(), request("POST", "/api/trial/claim", body))
    }

    suspend fun buyPlan(plan: String): BuyPlanResponse {
        val body = json.encodeToString(BuyPlanRequest.serializer(), BuyPlanRequest(plan))
        return json.decodeFromString(BuyPlanResponse.serializer(), request("POST", "/api/plans/buy", body))
    }

    suspend fun createKey(name: String): SimpleResponse {
        val body = json.encodeToString(CreateKeyRequest.serializer(), CreateKeyRequest(name))
        return json.decodeFromString(SimpleResponse.serializer(), request("POST", "/api/keys/create", body))
    }

    suspend fun deleteKey(keyId: String): SimpleResponse {
        val body = json.encodeToString(DeleteKeyRequest.serializer(), DeleteKeyRequest(keyId))
        return json.decodeFromString(SimpleResponse.serializer(), request("POST", "/api/keys/delete", body))
    }

    // ── Transfer ──────────────────────────────────────────────────────────

    suspend fun transfer(toUsername: String, amount: Long): TransferResponse {
        val body = json.encodeToString(
            TransferRequest.serializer(), TransferRequest(toUsername, amount)
        )
        return json.decodeFromString(TransferResponse.serializer(),
            request("POST", "/api/wallet/transfer", body))
    }

    // ── Friends ───────────────────────────────────────────────────────────

    suspend fun friendsSearch(query: String): FriendSearchResponse {
        val body = json.encodeToString(
            FriendSearchRequest.serializer(), FriendSearchRequest(query)
        )
        return json.decodeFromString(FriendSearchResponse.serializer(),
            request("POST", "/api/friends/search", body))
    }

    suspend fun friendsAdd(username: String): SimpleResponse {
        // The username is wrapped in the same request type used for search, so the server reads it
        // from the same field as a search query.
        val body = json.encodeToString(
            FriendSearchRequest.serializer(), FriendSearchRequest(username)
        )
        return json.decodeFromString(SimpleResponse.serializer(),
            request("POST", "/api/friends/add", body))
    }

    // ── Profile ───────────────────────────────────────────────────────────

    suspend fun setAvatar(avatar: String): SetAvatarResponse {
        val body = json.encodeToString(
            SetAvatarRequest.serializer(), SetAvatarRequest(avatar)
        )
        return json.decodeFromString(SetAvatarResponse.serializer(),
            request("POST", "/api/profile/avatar", body))
    }

    // ── Messages ──────────────────────────────────────────────────────────

    suspend fun contacts(): ContactsResponse =
        json.decodeFromString(ContactsResponse.serializer(), request("GET", "/api/messages/contacts"))

    suspend fun messages(peer: String): MessagesResponse {
        // The peer name is form-encoded so it cannot break the query string, e.g. "a b&c" is sent
        // as "a+b%26c".
        val peerEnc = URLEncoder.encode(peer, "UTF-8")
        return json.decodeFromString(MessagesResponse.serializer(),
            request("GET", "/api/messages?peer=$peerEnc"))
    }

    suspend fun sendMessage(toUsername: String, text: String): SimpleResponse {
        val body = json.encodeToString(
            SendMessageRequest.serializer(), SendMessageRequest(toUsername, text)
        )
        return json.decodeFromString(SimpleResponse.serializer(),
            request("POST", "/api/messages", body))
    }

    // ── Bonus ─────────────────────────────────────────────────────────────

    suspend fun spin(prizeType: String, amount: Int?): SpinResponse {
        val body = json.encodeToString(
            SpinRequest.serializer(), SpinRequest(prizeType, amount)
        )
        return json.decodeFromString(SpinResponse.serializer(),
            request("POST", "/api/bonus/spin", body))
    }

    // ── Notifications ─────────────────────────────────────────────────────

    suspend fun notifications(): NotificationsResponse =
        json.decodeFromString(NotificationsResponse.serializer(),
            request("GET", "/api/notifications"))

    // ── Friend requests ───────────────────────────────────────────────────

    suspend fun friendRequest(username: String): SimpleResponse {
        // Like friendsAdd, this reuses the search request type to carry the username.
        val body = json.encodeToString(FriendSearchRequest.serializer(), FriendSearchRequest(username))
        return json.decodeFromString(SimpleResponse.serializer(),
            request("POST", "/api/friends/request", body))
    }

    suspend fun friendRequests(): FriendRequestsResponse =
        json.decodeFromString(FriendRequestsResponse.serializer(),
            request("GET", "/api/friends/requests"))

    suspend fun friendRespond(username: String, action: String): SimpleResponse {
        val body = json.encodeToString(FriendRespondRequest.serializer(), FriendRespondRequest(username, action))
        return json.decodeFromString(SimpleResponse.serializer(),
            request("POST", "/api/friends/respond", body))
    }

    /**
     * code defaults to 0, but request always passes the real HTTP status.
     */
    class ApiException(override val message: String, val code: Int = 0) : Exception(message)
}
