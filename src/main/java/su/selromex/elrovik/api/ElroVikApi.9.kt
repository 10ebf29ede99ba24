package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.CodesDto
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.Me

class ElroVikApi(
    private val client: HttpClient,
    private val json: Json,
) {

    suspend fun deleteAvatar(): Me {
            val response: HttpResponse = client.delete("api/me/avatar") { auth() }
            // Non-2xx: decode the error body, or fall back to a generic payload
            if (response.status.value !in 200..299) {
                // runCatching covers both an unreadable body and malformed JSON, so the fallback
                // always applies then; a 404 becomes code "http_404".
                val error = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                    .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
                throw ApiException(response.status.value, error)
            }
            return response.body<Me>()
        }

    /**
     * Throws ApiException on any non-2xx status; an empty list is sent as is, with no local check.
     */
    suspend fun putReadiness(codes: List<String>): Me {
            val response: HttpResponse = client.put("api/me/readiness") {
                auth()
                // Content negotiation picks the serializer for CodesDto from this content type, so
                // it must be set before setBody.
                contentType(ContentType.Application.Json)
                setBody(CodesDto(codes))
            }
            // Non-2xx: decode the error body, or fall back to a generic payload
            if (response.status.value !in 200..299) {
                val error = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                    .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
                throw ApiException(response.status.value, error)
            }
            return response.body<Me>()
        }

}
