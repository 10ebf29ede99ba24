package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.AiMessage
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.RequestDto

/**
 * Any non-2xx status throws ApiException, so callers only ever receive decoded bodies.
 */
class ElroVikApi(
    private val client: HttpClient,
    private val json: Json,
) {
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
}
