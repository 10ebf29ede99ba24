package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ChooseDto
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.RequestDto

class ElroVikApi(
    private val client: HttpClient,
    val json: Json,
) {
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
}
