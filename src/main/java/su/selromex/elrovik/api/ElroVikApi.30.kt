package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.CodeDto
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.RequestDto

class ElroVikApi(
    private val client: HttpClient,
    private val json: Json,
) {
    suspend fun withdraw(id: Long): RequestDto =
        client.delete("api/requests/$id/responses/mine") {
            auth()
        }.unwrapOrThrow().body()

    suspend fun postTrack(id: Long, lat: Double, lon: Double) {
        // The response status is not checked here, so a non-2xx reply returns without throwing.
        client.post("api/requests/$id/track") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(LatLon(lat, lon))
        }
    }

    suspend fun confirmCode(id: Long, code: String): RequestDto =
        client.post("api/requests/$id/confirm-code") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(CodeDto(code))
        }.unwrapOrThrow().body()

    /** Бросает ApiException для ответов вне 2xx, разбирая тело ошибки, если получится. */
    private suspend inline fun HttpResponse.unwrapOrThrow(): HttpResponse {
        if (status.value !in 200..299) {
            // The outer catch gives the same fallback if reading the body itself fails.
            val payload = try {
                // A body that is not valid ErrorPayload JSON falls back to a generated payload,
                // e.g. status 404 gives ErrorPayload("http_404", "Ошибка 404").
                bodyAsText().let { runIgnoring { json.decodeFromString<ErrorPayload>(it) } }
                    ?: ErrorPayload("http_${status.value}", "Ошибка ${status.value}")
            } catch (_: Throwable) {
                ErrorPayload("http_${status.value}", "Ошибка ${status.value}")
            }
            throw ApiException(status.value, payload)
        }
        return this
    }
}

/**
 * Any Throwable from block becomes null.
 */
private inline fun <T> runIgnoring(block: () -> T): T? = try { block() } catch (_: Throwable) { null }
