package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ChatMessage
import su.selromex.elrovik.model.ChatSend
import su.selromex.elrovik.model.ErrorPayload

/**
 * API client: chat requests.
 */
class ElroVikApi(
    val baseUrl: String,
    private val client: HttpClient,
    val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true },
    private val deviceToken: () -> String? = { null },
    private val onUnauthorized: () -> Unit = {},
    /** Текущая пара (accessToken, refreshToken); null → анонимно. */
    private val tokenPair: () -> Pair<String?, String?> = { null to null },
    private val onTokenRotated: (String, String) -> Unit = { _, _ -> },
) {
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
}
