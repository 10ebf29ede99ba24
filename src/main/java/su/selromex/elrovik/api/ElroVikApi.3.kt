package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.AuthSession
import su.selromex.elrovik.model.ClientKind
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.VersionInfo
import su.selromex.elrovik.model.VkIdAuth

/**
 * Клиент API на `ktor-client`.
 */
class ElroVikApi(
    engine: HttpClientEngineFactory<*> = CIO,
    private val json: Json = defaultJson,
    private val tokenProvider: () -> String? = { null },
) {
    private val client: HttpClient = HttpClient(engine) {
        install(ContentNegotiation) { json(json) }
        // Non-2xx responses return normally instead of throwing, so each call can turn them into
        // ApiException with the server's ErrorPayload.
        expectSuccess = false
        // Request paths have no leading slash, so they resolve under API_BASE.
        defaultRequest { url(API_BASE) }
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
                .getOrElse { ErrorPayload(code = "http_${response.status.value}", message = "Ошибка ${response.status.value}") }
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
                .getOrElse { ErrorPayload(code = "http_${response.status.value}", message = "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, error)
        }
        return response.body()
    }

    private companion object {
        const val API_BASE: String = "https://service.example/"

        val defaultJson: Json = Json {
            // Extra fields sent by the server do not fail decoding.
            ignoreUnknownKeys = true
            // Null properties are left out when encoding, and missing nullable fields decode as
            // null.
            explicitNulls = false
        }
    }
}
