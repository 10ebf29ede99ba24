package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.AnswerDto
import su.selromex.elrovik.model.AnswerResult
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.ManualCard
import su.selromex.elrovik.model.RequestDto

/**
 * Request calls that send an answer and a manual card to the server, read the
 * reply, and raise an [ApiException] with the server's payload when the status
 * is not successful.
 */
class ElroVikApi(private val client: HttpClient, private val json: Json) {

    suspend fun answer(id: Long, text: String): AnswerResult {
        val response = client.request("api/requests/$id/answer") {
            method = HttpMethod.Post
            auth(this)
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
            auth(this)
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
}
