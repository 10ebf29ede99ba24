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
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RespondDto

class ElroVikApi(
    private val client: HttpClient,
    internal val json: Json
) {

    suspend fun helperCard(id: Long): RequestDto {
        val response = client.get("api/requests/$id/card") { auth(this) }
        // Any status outside 2xx counts as a failure, including redirects that reach this point;
        // only a 2xx body is decoded as RequestDto.
        if (response.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_" + response.status.value, "Ошибка " + response.status.value) }
            throw ApiException(response.status.value, payload)
        }
        // This goes through the client's configured body conversion; the json field here is used
        // only for error bodies.
        return response.body()
    }

    // --- Requests ---
    // POST /api/requests/{id}/responses JSON body
    suspend fun respond(id: Long, comment: String?): RequestDto {
        val response = client.post("api/requests/$id/responses") { auth(this); contentType(ContentType.Application.Json); setBody(RespondDto(comment)) }
        if (response.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_" + response.status.value, "Ошибка " + response.status.value) }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

}
/**
 * The exception message is the server's message, or "Ошибка <status>" when the error body could
 * not be decoded.
 */
class ApiException(val status: Int, val payload: ErrorPayload) : RuntimeException(payload.message)
