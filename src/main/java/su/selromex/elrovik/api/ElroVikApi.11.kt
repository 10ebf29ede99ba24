package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.DeviceTokenDto
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.HistoryItem
import su.selromex.elrovik.model.Me

/** HTTP-клиент ElroVik. */
class ElroVikApi(baseUrl: String, httpClient: HttpClient? = null) {

    /**
     * Unknown keys are tolerated on decode, and null properties are left out when encoding.
     */
    val json = Json { ignoreUnknownKeys = true ; encodeDefaults = true; explicitNulls = false }

    /**
     * A caller-supplied client is used as given, without these plugins, timeouts or the
     * expectSuccess setting.
     */
    private val client = httpClient ?: HttpClient(OkHttp) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }) }
        install(HttpTimeout) {
            // Connecting may take up to 15 s. The whole request, and any gap between socket reads,
            // may take up to 25 s.
            connectTimeoutMillis = 15_000; requestTimeoutMillis = 25_000; socketTimeoutMillis = 25_000
        }
        // Non-2xx responses must come back as values rather than exceptions, so the status checks
        // below can build ApiException from the error body.
        expectSuccess = false
    }
    private val base = baseUrl.trim().removeSuffix("/").trimEnd('/') + "/"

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
}
