package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ChatMessage
import su.selromex.elrovik.model.DraftCreate
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.RequestDto

/**
 * Each call throws ApiException on any status outside 200..299 and returns the decoded body only
 * on success.
 */
class ElroVikApi(
    private val json: Json,
    private val client: HttpClient
) {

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

}
