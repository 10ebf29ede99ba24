package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.CancelDto
import su.selromex.elrovik.model.CompleteDto
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.RequestDto

class ElroVikApi {

    internal val json: Json
    private val client: HttpClient

    /** Отмена заявки. */
    suspend fun cancel(id: Long, reason: String): RequestDto {
        val response = client.post("api/requests/$id/cancel") {
            auth(this)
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
            auth(this)
            contentType(ContentType.Application.Json)
            // comment stays null when omitted.
            setBody(CompleteDto(text = text, comment = comment))
        }
        if (response.status.value !in 200..299) {
            // Error body is parsed as ErrorPayload; a generic payload is used when that fails.
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "\u041e\u0448\u0438\u0431\u043a\u0430 ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

}
