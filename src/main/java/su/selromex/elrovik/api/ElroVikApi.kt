package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.sse.ClientSSESession
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.HttpRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.AiMessage
import su.selromex.elrovik.model.AnswerDto
import su.selromex.elrovik.model.AnswerResult
import su.selromex.elrovik.model.AuthSession
import su.selromex.elrovik.model.CancelDto
import su.selromex.elrovik.model.ChatMessage
import su.selromex.elrovik.model.ChatSend
import su.selromex.elrovik.model.ChooseDto
import su.selromex.elrovik.model.ClientKind
import su.selromex.elrovik.model.CodeDto
import su.selromex.elrovik.model.CodeExchange
import su.selromex.elrovik.model.CodesDto
import su.selromex.elrovik.model.CompleteDto
import su.selromex.elrovik.model.DeviceTokenDto
import su.selromex.elrovik.model.DraftCreate
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.HistoryItem
import su.selromex.elrovik.model.InboxItem
import su.selromex.elrovik.model.Knowledge
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.ManualCard
import su.selromex.elrovik.model.MapNearby
import su.selromex.elrovik.model.MapPoi
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.model.MePatch
import su.selromex.elrovik.model.PhotoDto
import su.selromex.elrovik.model.PhotoKind
import su.selromex.elrovik.model.PresenceUpdate
import su.selromex.elrovik.model.ProApplyDto
import su.selromex.elrovik.model.ProDto
import su.selromex.elrovik.model.PublishDto
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestMessageDto
import su.selromex.elrovik.model.RespondDto
import su.selromex.elrovik.model.ReviewDto
import su.selromex.elrovik.model.RewardSuggestion
import su.selromex.elrovik.model.SendMessageDto
import su.selromex.elrovik.model.ShareDto
import su.selromex.elrovik.model.SseEventDto
import su.selromex.elrovik.model.TelegramLinkDto
import su.selromex.elrovik.model.TestAuth
import su.selromex.elrovik.model.TrackPoint
import su.selromex.elrovik.model.VehicleDto
import su.selromex.elrovik.model.VersionInfo
import su.selromex.elrovik.model.VkIdAuth
import su.selromex.elrovik.ui.strings.Strings

internal const val NETWORK_ERROR = "network"

// Emits every SSE event whose data parses as SseEventDto; other events are skipped.
private suspend fun collectSseEvents(
    session: ClientSSESession,
    json: Json,
    emit: suspend (SseEventDto) -> Unit,
) {
    session.incoming.collect { event ->
        val data = event.data ?: return@collect
        // Malformed or unknown payloads are dropped instead of ending the stream.
        val dto = runCatching { json.decodeFromString(SseEventDto.serializer(), data) }.getOrNull()
        if (dto != null) emit(dto)
    }
}

// Turns transport failures into a network ApiException; API errors and cancellation are left alone.
private fun failOffline(e: Throwable, request: HttpRequest) {
    // Coroutine cancellation uses this same CancellationException type, so it propagates
    // unchanged.
    if (e !is ApiException && e !is CancellationException) {
        // Status 0 means no HTTP response was received.
        throw ApiException(0, ErrorPayload(NETWORK_ERROR, Strings.get("common.offline")))
    }
}

/**
 * Клиент API на `ktor-client`.
 */
class ElroVikApi(
    val baseUrl: String,
    /**
     * Provides the current access token. Returns null if unauthenticated,
     * in which case no Authorization header is sent.
     */
    private val tokenProvider: () -> String?,
) {

    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        // Null properties are left out of request bodies, and missing nullable fields are accepted
        // when decoding.
        explicitNulls = false
    }

    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
        install(SSE)
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
        HttpResponseValidator {
            handleResponseExceptionWithRequest { e, req -> failOffline(e, req) }
        }
        defaultRequest { url(baseUrl.trimEnd('/') + "/") }
        expectSuccess = false          // we parse error payloads ourselves
    }

    private fun HttpRequestBuilder.auth() {
        // The provider is called on every request, so a changed token applies without rebuilding
        // the client.
        tokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    private suspend inline fun <reified T> HttpResponse.parse(): T {
        // Only 2xx responses are decoded as T; every other status, including 3xx, raises
        // ApiException.
        if (status.value in 200..299) {
            return body<T>()
        }
        // An error body that is not a valid ErrorPayload falls back to a synthetic one, for
        // example status 502 gives code "http_502".
        val payload = try {
            json.decodeFromString(ErrorPayload.serializer(), bodyAsText())
        } catch (e: Throwable) {
            ErrorPayload("http_${status.value}", "Ошибка ${status.value}")
        }
        throw ApiException(status.value, payload)
    }

    private suspend inline fun <reified T> get(path: String, vararg params: Pair<String, Any?>): T {
        val response = client.get(path) {
            auth()
            // Null values are left out of the query rather than sent as "null".
            params.forEach { (k, v) -> if (v != null) parameter(k, v) }
        }
        return response.parse()
    }

    private suspend inline fun <reified B, reified T> post(path: String, body: B): T {
        val response = client.post(path) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        return response.parse()
    }

    private suspend inline fun <reified T> postEmpty(path: String): T {
        val response = client.post(path) { auth() }
        return response.parse()
    }

    private suspend inline fun <reified B, reified T> put(path: String, body: B): T {
        val response = client.put(path) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        return response.parse()
    }

    /** `GET api/version` — сведения о версиях. */
    suspend fun version(): VersionInfo {
        val response = client.request {
            url("api/version")
            auth()
            method = HttpMethod.Get
        }
        // Only 2xx counts as success; redirects and other codes also end in ApiException.
        if (response.status.value !in 200..299) {
            // Тело ошибки разбирается как ErrorPayload, иначе подставляется общая ошибка по коду.
            val error = runCatching { json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText()) }
                .getOrElse { ErrorPayload(error = "http_${response.status.value}", message = "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, error)
        }
        // Decoded through ContentNegotiation with the same json used for error bodies.
        return response.body()
    }

    /** `POST api/auth/vk/id` — вход по токену VK ID. */
    suspend fun authVkId(
        accessToken: String,
        kind: ClientKind,
    ): AuthSession {
        val body = VkIdAuth(accessToken, kind)
        val response = client.request {
            method = HttpMethod.Post
            url("api/auth/vk/id")
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (response.status.value !in 200..299) {
            // Тело ошибки разбирается как ErrorPayload, иначе подставляется общая ошибка по коду.
            val error = runCatching { json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText()) }
                .getOrElse { ErrorPayload(error = "http_${response.status.value}", message = "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, error)
        }
        return response.body()
    }

    // --- Auth ---
    suspend fun authTest(login: String, secret: String, kind: ClientKind): AuthSession {
        val r = client.post("api/auth/test") { auth(); contentType(ContentType.Application.Json); setBody(TestAuth(login, secret, kind)) }
        // Any status outside 2xx, including a redirect that reaches here, counts as failure.
        if (r.status.value !in 200..299) {
            // Falls back to a generic payload when the error body can't be read or parsed
            val err = runCatching { json.decodeFromString<ErrorPayload>(r.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${r.status.value}", "Ошибка ${r.status.value}") }
            // Callers get the HTTP status with the payload, e.g. 401 with code "http_401" when the
            // body was unreadable.
            throw ApiException(r.status.value, err)
        }
        return r.body()
    }

    suspend fun exchangeCode(code: String, kind: ClientKind): AuthSession {
        val r = client.post("api/auth/exchange") { auth(); contentType(ContentType.Application.Json); setBody(CodeExchange(code, kind)) }
        if (r.status.value !in 200..299) {
            // Falls back to a generic payload when the error body can't be read or parsed
            val err = runCatching { json.decodeFromString<ErrorPayload>(r.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${r.status.value}", "Ошибка ${r.status.value}") }
            throw ApiException(r.status.value, err)
        }
        return r.body()
    }

    suspend fun logout() {
        client.post("api/auth/logout") { auth() }
    }

    suspend fun me(): Me {
        val response = client.get("api/me") { auth() }
        val status = response.status.value
        // Only 2xx counts as success; any other status that reaches here, including 3xx, throws.
        if (status !in 200..299) {
            // Falls back to a generic payload when the error body can't be read or parsed
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse { ErrorPayload("http_$status", "Ошибка $status") }
            throw ApiException(status, payload)
        }
        return response.body()
    }

    suspend fun patchMe(patch: MePatch): Me {
        // The JSON content type is set so setBody sends the patch as JSON.
        val response = client.patch("api/me") { auth(); contentType(ContentType.Application.Json); setBody(patch) }
        val status = response.status.value
        if (status !in 200..299) {
            // Falls back to a generic payload when the error body can't be read or parsed
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse { ErrorPayload("http_$status", "Ошибка $status") }
            throw ApiException(status, payload)
        }
        return response.body()
    }

    suspend fun addVehicle(v: VehicleDto): Me = client.post("api/me/vehicles") {
        auth()
        contentType(ContentType.Application.Json)
        setBody(v)
    }.let { resp ->
        if (resp.status.isSuccess()) resp.body<Me>() else {
            // Falls back to a generic payload when the error body is missing or not parseable
            val payload = runCatching { json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText()) }
                .getOrElse {
                    // For example, a 502 with an HTML body gives code "http_502".
                    ErrorPayload("http_${resp.status.value}", "Ошибка ${resp.status.value}")
                }
            throw ApiException(resp.status.value, payload)
        }
    }

    suspend fun putVehicle(id: Long, v: VehicleDto): Me = client.put("api/me/vehicles/$id") {
        auth()
        contentType(ContentType.Application.Json)
        setBody(v)
    }.let { resp ->
        if (resp.status.isSuccess()) resp.body<Me>() else {
            // Falls back to a generic payload when the error body is missing or not parseable
            val payload = runCatching { json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText()) }
                .getOrElse {
                    ErrorPayload("http_${resp.status.value}", "Ошибка ${resp.status.value}")
                }
            throw ApiException(resp.status.value, payload)
        }
    }

    /**
     * Deletes the vehicle and returns the updated Me. Any status outside 2xx raises ApiException
     * instead.
     */
    suspend fun deleteVehicle(id: Long): Me {
        val response = client.delete("api/me/vehicles/$id") {
            auth()
        }
        if (response.status.value !in 200..299) {
            // Fall back to a generic payload when the error body is not a valid ErrorPayload
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                // The fallback code carries the status, so a 404 with an unparseable body gives
                // code "http_404".
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        // The body is decoded as Me only after the status check, so error bodies never reach this
        // decoder.
        return response.body()
    }

    suspend fun setCurrentVehicle(id: Long): Me {
        val path = "api/me/vehicles/$id/current"
        // Sent as a POST with no body; the vehicle is named only by the id in the path.
        val response = client.post(path) {
            auth()
        }
        if (response.status.value !in 200..299) {
            // Fall back to a generic payload when the error body is not a valid ErrorPayload
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun putVehicleEquipment(id: Long, codes: List<String>): Me {
        val response = client.put("api/me/vehicles/$id/equipment") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(CodesDto(codes))
        }
        // Every status outside 200..299 is treated as a failure, including redirects that reach
        // this point.
        if (response.status.value !in 200..299) {
            // Falls back to a generic payload when the error body can't be parsed
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                // The fallback code is built from the status, so a 404 with an unreadable body
                // becomes code "http_404" and message "Ошибка 404".
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        // The body is decoded as Me only after a 2xx status.
        return response.body()
    }

    @Throws(ApiException::class)
    suspend fun putAvatar(bytes: ByteArray): Me {
        val response = client.put("api/me/avatar") {
            auth()
            setBody(MultiPartFormDataContent(formData {
                // The part is always named "file" and labelled image/jpeg as avatar.jpg. The bytes
                // themselves are never inspected.
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentType, "image/jpeg")
                    append(HttpHeaders.ContentDisposition, "filename=\"avatar.jpg\"")
                })
            }))
        }
        if (response.status.value !in 200..299) {
            // Falls back to a generic payload when the error body can't be parsed
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun deleteAvatar(): Me {
            val response: HttpResponse = client.delete("api/me/avatar") { auth() }
            // Non-2xx: decode the error body, or fall back to a generic payload
            if (response.status.value !in 200..299) {
                // runCatching covers both an unreadable body and malformed JSON, so the fallback
                // always applies then; a 404 becomes code "http_404".
                val error = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                    .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
                throw ApiException(response.status.value, error)
            }
            return response.body<Me>()
        }

    /**
     * Throws ApiException on any non-2xx status; an empty list is sent as is, with no local check.
     */
    suspend fun putReadiness(codes: List<String>): Me {
            val response: HttpResponse = client.put("api/me/readiness") {
                auth()
                // Content negotiation picks the serializer for CodesDto from this content type, so
                // it must be set before setBody.
                contentType(ContentType.Application.Json)
                setBody(CodesDto(codes))
            }
            // Non-2xx: decode the error body, or fall back to a generic payload
            if (response.status.value !in 200..299) {
                val error = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                    .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
                throw ApiException(response.status.value, error)
            }
            return response.body<Me>()
        }


    /** Обновление присутствия (PUT api/me/presence). */
    suspend fun putPresence(p: PresenceUpdate): Me {
        val response = client.put("api/me/presence") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(p)
        }
        val code = response.status.value
        // Any status outside 200..299 throws ApiException before the body is read as Me, so
        // callers never get a Me from an error reply.
        if (code !in 200..299) {
            // Тело ошибки разбирается как ErrorPayload; если не вышло — общая ошибка по коду
            val payload = runCatching {
                // A failure to read the body text also falls through to the fallback, so a 503
                // with an HTML page gives code "http_503".
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse { ErrorPayload("http_$code", "Ошибка $code") }
            throw ApiException(code, payload)
        }
        // A 2xx body that does not match Me fails in deserialization, not as ApiException.
        return response.body()
    }

    /** Координаты дома. */
    @Throws(ApiException::class)
    suspend fun putHome(p: LatLon): Me {
        val response = client.put("api/me/home") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(p)
        }
        val code = response.status.value
        // Same status and error-body rules as putPresence.
        if (code !in 200..299) {
            // Тело ошибки разбирается как ErrorPayload; если не вышло — общая ошибка по коду
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse { ErrorPayload("http_$code", "Ошибка $code") }
            throw ApiException(code, payload)
        }
        return response.body()
    }

    suspend fun deviceToken(platform: String, token: String) {
        val dto = DeviceTokenDto(platform, token)
        val response = client.post("api/me/device-token") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(dto)
        }
        val status = response.status.value
        // Any status outside 2xx, including 3xx, is treated as an error.
        if (status !in 200..299) {
            // Fall back to a generic error if the body is not a valid ErrorPayload
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_$status", "Ошибка $status") }
            throw ApiException(status, payload)
        }
        response.body<Me>()
    }

    suspend fun history(): List<HistoryItem> {
        val response = client.get("api/me/history") {
            auth()
        }
        val status = response.status.value
        if (status !in 200..299) {
            // Fall back to a generic error if the body is not a valid ErrorPayload
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_$status", "Ошибка $status") }
            throw ApiException(status, payload)
        }
        return response.body<List<HistoryItem>>()
    }

    suspend fun applyPro(d: ProApplyDto): Me {
        val response = client.post("api/me/pro") { auth(); contentType(ContentType.Application.Json); setBody(d) }
        // Any status outside 200..299, redirects included, counts as failure, so body() below only
        // decodes a success response.
        if (response.status.value !in 200..299) {
            // Prefer the server's error body; fall back to a generic payload if it can't be read.
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            // Callers get the numeric status with the payload; a 404 whose body can't be parsed
            // yields the code "http_404".
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun telegramLink(): TelegramLinkDto {
        val response = client.post("api/me/telegram-link") { auth() }
        if (response.status.value !in 200..299) {
            // Prefer the server's error body; fall back to a generic payload if it can't be read.
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun deleteMe() {
        val response = client.delete("api/me") { auth() }
        // Non-2xx: use the server's error payload, or a generic one if it can't be read.
        if (response.status.value !in 200..299) {
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                // For example, an unreadable 503 body becomes code "http_503".
                ErrorPayload(error = "http_${response.status.value}", message = "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        // The 2xx body must decode as a string-to-string map, or the call throws; the result is
        // discarded.
        response.body<Map<String, String>>()
    }

    // ── Knowledge ─────────────────────────────────────────────────────────

    suspend fun knowledge(): Knowledge {
        val response = client.get("api/knowledge") { auth() }
        // Non-2xx: use the server's error payload, or a generic one if it can't be read.
        if (response.status.value !in 200..299) {
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                ErrorPayload(error = "http_${response.status.value}", message = "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    /**
     * Loads ready POIs near a point.
     *
     * @param kinds API enum names, sent comma-separated
     */
    suspend fun mapPois(
        lat: Double,
        lon: Double,
        radiusM: Int,
        kinds: Collection<String>,
    ): List<MapPoi> {
        val resp = client.get("api/map/pois") {
            auth()
            parameter("lat", lat)
            parameter("lon", lon)
            parameter("radiusM", radiusM)
            // An empty collection still sends the parameter, as "kinds=".
            parameter("kinds", kinds.joinToString(","))
        }
        // Any status outside 200..299 becomes an ApiException, so callers only ever get a decoded
        // body on success.
        if (resp.status.value !in 200..299) {
            // If the error body is not a valid ErrorPayload (empty, HTML, other JSON), a payload
            // is built from the status instead, e.g. 502 gives code "http_502".
            val err = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText())
            }.getOrElse { ErrorPayload(error = "http_${resp.status.value}", message = "Ошибка ${resp.status.value}") }
            throw ApiException(resp.status.value, err)
        }
        return resp.body<List<MapPoi>>()
    }

    /**
     * Loads map data near the given point.
     */
    suspend fun mapNearby(lat: Double, lon: Double, radiusM: Int = 5000): MapNearby {
        val resp = client.get("api/map/nearby") {
            auth()
            parameter("lat", lat)
            parameter("lon", lon)
            parameter("radiusM", radiusM)
        }
        if (resp.status.value !in 200..299) {
            val err = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText())
            }.getOrElse { ErrorPayload(error = "http_${resp.status.value}", message = "Ошибка ${resp.status.value}") }
            throw ApiException(resp.status.value, err)
        }
        return resp.body<MapNearby>()
    }

    suspend fun pros(
        lat: Double,
        lon: Double,
        failureCode: String? = null,
    ): List<ProDto> {
        // Relative path, resolved against the client's base URL.
        val response = client.get("api/pros") {
            auth()
            parameter("lat", lat)
            parameter("lon", lon)
            // When failureCode is null the parameter is left out rather than sent empty.
            failureCode?.let { parameter("failureCode", it) }
        }
        // Status is checked before body(), so an error response is never decoded as a success
        // type; any non-2xx status throws ApiException.
        if (response.status.value !in 200..299) {
            // Decode the server's error payload, falling back to a generic one
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                // Used when the error body is empty or not valid JSON; a 503 gives code "http_503"
                // and message "Ошибка 503".
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body<List<ProDto>>()
    }

    suspend fun rewardSuggestion(
        failureCode: String?,
        lat: Double,
        lon: Double,
    ): RewardSuggestion {
        val response = client.get("api/rewards/suggest") {
            auth()
            failureCode?.let { parameter("failureCode", it) }
            parameter("lat", lat)
            parameter("lon", lon)
        }
        if (response.status.value !in 200..299) {
            // Decode the server's error payload, falling back to a generic one
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body<RewardSuggestion>()
    }

    /**
     * API client: chat requests.
     */
    suspend fun chat(): List<ChatMessage> {
        val resp = client.get("api/chat") { auth() }
        // Any status outside 200..299, redirects included, ends in ApiException, so callers never
        // receive a list for a failed request.
        if (resp.status.value !in 200..299) {
            // Тело ошибки разбирается как ErrorPayload, иначе подставляется запасной вариант по коду
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText())
            }.getOrElse {
                // For a 503 with an unreadable body this gives code "http_503" and message "Ошибка
                // 503".
                ErrorPayload("http_${resp.status.value}", "Ошибка ${resp.status.value}")
            }
            throw ApiException(resp.status.value, payload)
        }
        return resp.body()
    }

    suspend fun chatSend(body: ChatSend): List<ChatMessage> {
        val resp = client.post("api/chat") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (resp.status.value !in 200..299) {
            // An empty or non-JSON error body also fails here and falls back to the status-based
            // payload.
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText())
            }.getOrElse {
                ErrorPayload("http_${resp.status.value}", "Ошибка ${resp.status.value}")
            }
            // The HTTP status travels with the payload, so callers can branch on it even when the
            // body had no details.
            throw ApiException(resp.status.value, payload)
        }
        return resp.body()
    }

    /**
     * Each call throws ApiException on any status outside 200..299 and returns the decoded body only
     * on success.
     */
    // DELETE /api/chat
    suspend fun chatReset(): List<ChatMessage> {
        val resp = client.delete { url("api/chat"); auth() }
        // 3xx counts as failure too, so only 2xx reaches the body decoding below.
        if (resp.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed.
            val payload = runCatching { json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${resp.status.value}", "\u041e\u0448\u0438\u0431\u043a\u0430 ${resp.status.value}") }
            // The status code travels with the payload, so callers can still tell failures apart
            // when the fallback payload was used.
            throw ApiException(resp.status.value, payload)
        }
        return resp.body<List<ChatMessage>>()
    }

    // POST /api/requests/draft
    suspend fun createDraft(d: DraftCreate): RequestDto {
        // The JSON content type tells Ktor's body conversion how to serialize the draft.
        val resp = client.post("api/requests/draft") { auth(); contentType(ContentType.Application.Json); setBody(d) }
        if (resp.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed.
            val payload = runCatching { json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${resp.status.value}", "\u041e\u0448\u0438\u0431\u043a\u0430 ${resp.status.value}") }
            throw ApiException(resp.status.value, payload)
        }
        return resp.body<RequestDto>()
    }

    /**
     * Request calls that send an answer and a manual card to the server, read the
     * reply, and raise an [ApiException] with the server's payload when the status
     * is not successful.
     */
    suspend fun answer(id: Long, text: String): AnswerResult {
        val response = client.request("api/requests/$id/answer") {
            method = HttpMethod.Post
            auth()
            contentType(ContentType.Application.Json)
            setBody(AnswerDto(text))
        }
        // Checked before body(), which would otherwise try to decode an error reply as
        // AnswerResult.
        if (!response.status.isSuccess()) {
            // Fall back to a generic payload when the error body cannot be read or parsed
            val payload = runCatching { json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText()) }.getOrNull()
                ?: ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            // An unreadable 503 reply yields ErrorPayload("http_503", "Ошибка 503"), so callers
            // always get a payload along with the status code.
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    /**
     * Uses the same error handling as answer; a successful reply is decoded as RequestDto.
     */
    suspend fun manual(id: Long, card: ManualCard?): RequestDto {
        val response = client.request("api/requests/$id/manual") {
            method = HttpMethod.Put
            auth()
            contentType(ContentType.Application.Json)
            // card is nullable and is handed to setBody as is, with no null check here.
            setBody(card)
        }
        if (!response.status.isSuccess()) {
            // Fall back to a generic payload when the error body cannot be read or parsed
            val payload = runCatching { json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText()) }.getOrNull()
                ?: ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            throw ApiException(response.status.value, payload)
        }
        // Reached only for 2xx statuses.
        return response.body()
    }

    suspend fun movePoint(id: Long, p: LatLon?): RequestDto {
        val r = client.put("api/requests/$id/point") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(p)
        }
        // Any non-2xx status goes to parseError, so callers get an ApiException instead of a
        // failed RequestDto decode.
        if (r.status.isSuccess()) return r.body()
        throw parseError(r)
    }

    /**
     * A null rewardRub is sent as is inside PublishDto.
     */
    suspend fun publish(id: Long, rewardRub: Int?): RequestDto {
        val r = client.post("api/requests/$id/publish") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(PublishDto(rewardRub))
        }
        if (r.status.isSuccess()) return r.body()
        throw parseError(r)
    }

    // Falls back to a generic payload when the error body cannot be read or parsed.
    private suspend fun parseError(r: HttpResponse): ApiException {
        // runCatching also covers a failure to read the body. For a 404 with a non-JSON body, the
        // payload becomes ("http_404", "Ошибка 404").
        val payload = runCatching { json.decodeFromString(ErrorPayload.serializer(), r.bodyAsText()) }
            .getOrElse { ErrorPayload("http_${r.status.value}", "Ошибка ${r.status.value}") }
        return ApiException(r.status.value, payload)
    }

    /**
     * Any non-2xx status throws ApiException, so callers only ever receive decoded bodies.
     */
    suspend fun request(id: Long): RequestDto {
        val response = client.get("api/requests/$id") { auth() }
        if (!response.status.isSuccess()) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                // A 404 with an unreadable body becomes code "http_404" and message "Ошибка 404".
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        // Decoding runs only after the status check, so error bodies never reach the DTO decoder.
        return response.body()
    }

    /**
     * Same error handling as request; a successful body decodes as a message list.
     */
    suspend fun aiDialog(id: Long): List<AiMessage> {
        val response = client.get("api/requests/$id/ai") { auth() }
        if (!response.status.isSuccess()) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun choose(id: Long, responseId: Long): RequestDto {
        val response = client.post("api/requests/$id/choose") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(ChooseDto(responseId = responseId))
        }
        val status = response.status.value
        // Only 2xx counts as success, so any 3xx, 4xx or 5xx response throws ApiException instead
        // of being read as a RequestDto.
        if (status < 200 || status >= 300) {
            // Fall back to a generic payload when the error body cannot be read or parsed
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                // The fallback code is built from the status, so a 404 with an unreadable body
                // gives "http_404".
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun unchoose(id: Long): RequestDto {
        // Unlike choose, this request sends no body and no content type; only the id in the path
        // identifies the request.
        val response = client.post("api/requests/$id/unchoose") {
            auth()
        }
        val status = response.status.value
        if (status < 200 || status >= 300) {
            // Fall back to a generic payload when the error body cannot be read or parsed
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    /**
     * Every non-2xx response from these endpoints surfaces as ApiException with the HTTP status and an
     * ErrorPayload, so callers handle one error type.
     */
    suspend fun solvedRemotely(id: Long): RequestDto {
        val res = client.post("api/requests/$id/solved-remotely") { auth() }
        // Any status outside 200..299, redirects included, throws here, so body() below never
        // tries to read an error body as RequestDto.
        if (res.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = try {
                val text = res.bodyAsText()
                json.decodeFromString<ErrorPayload>(text)
            } catch (e: Throwable) {
                // A 503, for example, yields code "http_503".
                ErrorPayload("http_${res.status.value}", "Ошибка ${res.status.value}")
            }
            throw ApiException(res.status.value, payload)
        }
        return res.body()
    }

    suspend fun extendRequest(id: Long): RequestDto {
        val res = client.post("api/requests/$id/extend") { auth() }
        if (res.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = try {
                val text = res.bodyAsText()
                json.decodeFromString<ErrorPayload>(text)
            } catch (e: Throwable) {
                ErrorPayload("http_${res.status.value}", "Ошибка ${res.status.value}")
            }
            throw ApiException(res.status.value, payload)
        }
        return res.body()
    }

    suspend fun requestMessages(id: Long): List<RequestMessageDto> {
        val response = client.get("api/requests/$id/messages") {
            auth()
        }
        // Any status outside 2xx becomes an ApiException carrying that status, so callers never
        // receive a partial or error body as data.
        if (response.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                // A 404 with an unreadable body gives code "http_404" and message "Ошибка 404".
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun report(id: Long): RequestDto {
        val response = client.request {
            // The POST is sent without a request body; the request id travels only in the path.
            method = HttpMethod.Post
            url("api/requests/$id/report")
            auth()
        }
        if (response.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        // Only reached on 2xx; the body is deserialized as the updated RequestDto.
        return response.body()
    }

    suspend fun sendRequestMessage(id: Long, m: SendMessageDto): List<RequestMessageDto> {
        val response = client.post("api/requests/$id/messages") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(m)
        }
        // Only a 2xx status counts as success; any other status throws ApiException carrying that
        // status code.
        if (!response.status.isSuccess()) {
            // Falls back to a generic payload when the error body can't be parsed.
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun callPros(id: Long): RequestDto {
        val response = client.post("api/requests/$id/pros") {
            auth()
        }
        // Same error handling as sendRequestMessage.
        if (!response.status.isSuccess()) {
            // Falls back to a generic payload when the error body can't be parsed.
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    /** Отмена заявки. */
    suspend fun cancel(id: Long, reason: String): RequestDto {
        val response = client.post("api/requests/$id/cancel") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(CancelDto(reason))
        }
        // Only 2xx counts as success; any other status throws here, before the body is read as
        // RequestDto.
        if (response.status.value !in 200..299) {
            // Error body is parsed as ErrorPayload; a generic payload is used when that fails.
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "\u041e\u0448\u0438\u0431\u043a\u0430 ${response.status.value}") }
            // The HTTP status is passed along with the payload, so callers still get the code when
            // the body could not be parsed.
            throw ApiException(response.status.value, payload)
        }
        // The body is decoded only after the status check; a malformed success body fails in
        // deserialization, not as ApiException.
        return response.body()
    }

    /** Завершение заявки (text required, comment optional). */
    suspend fun complete(id: Long, text: String, comment: String? = null): RequestDto {
        val response = client.post("api/requests/$id/complete") {
            auth()
            contentType(ContentType.Application.Json)
            // comment stays null when omitted.
            setBody(CompleteDto(result = text, comment = comment))
        }
        if (response.status.value !in 200..299) {
            // Error body is parsed as ErrorPayload; a generic payload is used when that fails.
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "\u041e\u0448\u0438\u0431\u043a\u0430 ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    /**
     * Paths are relative, so the client must supply the base URL. Every call runs auth() and throws
     * ApiException on any status outside 2xx.
     */
    suspend fun review(id: Long, score: Int, text: String?): RequestDto {
        val response = client.post("api/requests/$id/reviews") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(ReviewDto(score, text))
        }
        // Any status outside 200..299 fails here, including redirects that reach this point.
        if (response.status.value !in 200..299) {
            // Если тело ошибки не разобралось, подставляем описание по коду статуса.
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                // A 404 with an unreadable body gives code "http_404" and message "Ошибка 404".
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        // The body is decoded only after the status check, so error bodies never reach the
        // RequestDto decoder.
        return response.body()
    }

    /** Трек по заявке. */
    suspend fun track(id: Long): List<TrackPoint> {
        val response = client.get("api/requests/$id/track") {
            auth()
        }
        if (response.status.value !in 200..299) {
            // Если тело ошибки не разобралось, подставляем описание по коду статуса.
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    /**
     * Share info of request [id]; a non-2xx answer becomes an [ApiException].
     */
    suspend fun share(id: Long): ShareDto {
        val response: HttpResponse = client.get { url("api/requests/$id/share"); auth() }
        if (response.status.value !in 200..299) {
            // If the error body is not a valid ErrorPayload, a fallback is built from the status,
            // e.g. 503 gives code "http_503" and message "Ошибка 503".
            val err = runCatching { json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText()) }
                .getOrElse { ErrorPayload(error = "http_${response.status.value}", message = "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, err)
        }
        return response.body()
    }

    /**
     * 204 -> no active request.
     */
    suspend fun myActiveRequest(): RequestDto? {
        val response: HttpResponse = client.get { url("api/requests/active"); auth() }
        // 204 is checked before the 2xx range because it falls inside 200..299 but carries no
        // body, so decoding it as a RequestDto would fail.
        if (response.status.value == 204) return null
        return if (response.status.value in 200..299) response.body()
        else {
            val err = runCatching { json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText()) }
                .getOrElse { ErrorPayload(error = "http_${response.status.value}", message = "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, err)
        }
    }

    /** multipart-загрузка фото */
    suspend fun uploadPhoto(id: Long, kind: PhotoKind, bytes: ByteArray, fileName: String = "photo.jpg"): PhotoDto {
        val response = client.post("api/requests/$id/photos") {
            auth()
            // The kind goes in the query string as its db value, not its enum name.
            parameter("kind", kind.db)
            setBody(MultiPartFormDataContent(formData {
                append(
                    "file", bytes,
                    Headers.build {
                        // The part is always labelled image/jpeg, whatever the bytes are.
                        append(HttpHeaders.ContentType, "image/jpeg")
                        append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                    },
                )
            }))
        }
        // Any status outside 200..299, including redirects, is treated as an error.
        if (response.status.value !in 200..299) {
            // fall back to a generic payload when the error body cannot be read or parsed
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun inbox(): List<InboxItem> {
        val response = client.request {
            url("api/inbox")
            auth()
            method = HttpMethod.Get
        }
        if (response.status.value !in 200..299) {
            // fall back to a generic payload when the error body cannot be read or parsed
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun helperCard(id: Long): RequestDto {
        val response = client.get("api/requests/$id/card") { auth() }
        // Any status outside 2xx counts as a failure, including redirects that reach this point;
        // only a 2xx body is decoded as RequestDto.
        if (response.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_" + response.status.value, "Ошибка " + response.status.value) }
            throw ApiException(response.status.value, payload)
        }
        // This goes through the client's configured body conversion; the json field here is used
        // only for error bodies.
        return response.body()
    }

    // --- Requests ---
    // POST /api/requests/{id}/responses JSON body
    suspend fun respond(id: Long, comment: String?): RequestDto {
        val response = client.post("api/requests/$id/responses") { auth(); contentType(ContentType.Application.Json); setBody(RespondDto(comment)) }
        if (response.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_" + response.status.value, "Ошибка " + response.status.value) }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun withdraw(id: Long): RequestDto =
        client.delete("api/requests/$id/responses/mine") {
            auth()
        }.unwrapOrThrow().body()

    suspend fun postTrack(id: Long, lat: Double, lon: Double) {
        // The response status is not checked here, so a non-2xx reply returns without throwing.
        client.post("api/requests/$id/track") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(LatLon(lat, lon))
        }
    }

    suspend fun confirmCode(id: Long, code: String): RequestDto =
        client.post("api/requests/$id/confirm-code") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(CodeDto(code))
        }.unwrapOrThrow().body()

    /** Бросает ApiException для ответов вне 2xx, разбирая тело ошибки, если получится. */
    private suspend inline fun HttpResponse.unwrapOrThrow(): HttpResponse {
        if (status.value !in 200..299) {
            // The outer catch gives the same fallback if reading the body itself fails.
            val payload = try {
                // A body that is not valid ErrorPayload JSON falls back to a generated payload,
                // e.g. status 404 gives ErrorPayload("http_404", "Ошибка 404").
                bodyAsText().let { runIgnoring { json.decodeFromString<ErrorPayload>(it) } }
                    ?: ErrorPayload("http_${status.value}", "Ошибка ${status.value}")
            } catch (_: Throwable) {
                ErrorPayload("http_${status.value}", "Ошибка ${status.value}")
            }
            throw ApiException(status.value, payload)
        }
        return this
    }

    /** Заявка по share-токену. */
    @Throws(ApiException::class)
    suspend fun byShareToken(token: String): RequestDto {
        // The share token goes into the path; auth() still sends the bearer token from tokenProvider.
        val response = client.get("api/r/$token") { auth() }
        if (!response.status.isSuccess()) {
            // тело ошибки разбирается как ErrorPayload, иначе подставляется ошибка по коду статуса
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    /** Подписка на события через SSE-стрим. */
    fun events(): Flow<SseEventDto> = flow {
        val url = baseUrl.trimEnd('/') + "/api/events"
        client.sse(url, request = { auth() }) {
            // сбои парсинга игнорируем, стрим продолжается
            collectSseEvents(this, json) { ev -> emit(ev) }
        }
    }
}

/**
 * Any Throwable from block becomes null.
 */
private inline fun <T> runIgnoring(block: () -> T): T? = try { block() } catch (_: Throwable) { null }
