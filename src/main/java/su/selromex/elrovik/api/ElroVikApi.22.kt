package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.RequestDto

/**
 * Every non-2xx response from these endpoints surfaces as ApiException with the HTTP status and an
 * ErrorPayload, so callers handle one error type.
 */
class ElroVikApi(
    internal val json: Json,
    private val client: HttpClient,
) {

    suspend fun solvedRemotely(id: Long): RequestDto {
        val res = client.post("api/requests/$id/solved-remotely") { auth() }
        // Any status outside 200..299, redirects included, throws here, so body() below never
        // tries to read an error body as RequestDto.
        if (res.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = try {
                val text = res.bodyAsText()
                json.decodeFromString<ErrorPayload>(text)
            } catch (e: Throwable) {
                // A 503, for example, yields code "http_503".
                ErrorPayload("http_${res.status.value}", "Ошибка ${res.status.value}")
            }
            throw ApiException(res.status.value, payload)
        }
        return res.body()
    }

    suspend fun extendRequest(id: Long): RequestDto {
        val res = client.post("api/requests/$id/extend") { auth() }
        if (res.status.value !in 200..299) {
            // Fall back to a generic payload when the error body can't be read or parsed
            val payload = try {
                val text = res.bodyAsText()
                json.decodeFromString<ErrorPayload>(text)
            } catch (e: Throwable) {
                ErrorPayload("http_${res.status.value}", "Ошибка ${res.status.value}")
            }
            throw ApiException(res.status.value, payload)
        }
        return res.body()
    }
}
