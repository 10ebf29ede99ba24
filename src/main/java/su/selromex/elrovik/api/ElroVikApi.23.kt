package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestMessageDto

class ElroVikApi(
    private val baseUrl: String,
    private val prefs: SessionPrefs,
    private val json: Json,
    private val client: HttpClient = createHttpClient(json, baseUrl, prefs),
) {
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

}
