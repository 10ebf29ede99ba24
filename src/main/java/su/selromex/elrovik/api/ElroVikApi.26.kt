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
import su.selromex.elrovik.model.ReviewDto
import su.selromex.elrovik.model.TrackPoint

/**
 * Paths are relative, so the client must supply the base URL. Every call runs auth() and throws
 * ApiException on any status outside 2xx.
 */
class ElroVikApi(
    private val client: HttpClient,
    internal val json: Json,
) {
    suspend fun review(id: Long, score: Int, text: String): RequestDto {
        val response = client.post("api/requests/$id/reviews") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(ReviewDto(score, text))
        }
        // Any status outside 200..299 fails here, including redirects that reach this point.
        if (response.status.value !in 200..299) {
            // Если тело ошибки не разобралось, подставляем описание по коду статуса.
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                // A 404 with an unreadable body gives code "http_404" and message "Ошибка 404".
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        // The body is decoded only after the status check, so error bodies never reach the
        // RequestDto decoder.
        return response.body()
    }

    /** Трек по заявке. */
    suspend fun track(id: Long): List<TrackPoint> {
        val response = client.get("api/requests/$id/track") {
            auth()
        }
        if (response.status.value !in 200..299) {
            // Если тело ошибки не разобралось, подставляем описание по коду статуса.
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
