package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.Knowledge

/**
 * The token is fetched through getAuthToken on every request, so a changed token applies without
 * rebuilding this class.
 */
class ElroVikApi(
    private val client: HttpClient,
    val json: Json,
    private val getAuthToken: () -> String?,
) {
    private fun auth(builder: HttpRequestBuilder) {
        // A null token still sends the header, as "Bearer " followed by an empty value.
        builder.header(HttpHeaders.Authorization, "Bearer ${getAuthToken().orEmpty()}")
    }

    suspend fun deleteMe() {
        val response = client.delete("api/me") { auth(this) }
        // Non-2xx: use the server's error payload, or a generic one if it can't be read.
        if (response.status.value !in 200..299) {
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                // For example, an unreadable 503 body becomes code "http_503".
                ErrorPayload(code = "http_${response.status.value}", message = "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        // The 2xx body must decode as a string-to-string map, or the call throws; the result is
        // discarded.
        response.body<Map<String, String>>()
    }

    // ── Knowledge ─────────────────────────────────────────────────────────

    suspend fun knowledge(): Knowledge {
        val response = client.get("api/knowledge") { auth(this) }
        // Non-2xx: use the server's error payload, or a generic one if it can't be read.
        if (response.status.value !in 200..299) {
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                ErrorPayload(code = "http_${response.status.value}", message = "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }
}
