package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.ShareDto

// This file holds part of the ElroVikApi class: the calls that fetch the share info
// and the current active request, with their error handling. Other members are
// declared elsewhere in the class, among them:
//   private fun HttpRequestBuilder.auth()
//   suspend fun uploadPhoto(id: Long, kind: PhotoKind, bytes: ByteArray, fileName: String = "photo.jpg"): PhotoDto
/**
 * API-клиент ElroVik (Ktor).
 */
class ElroVikApi(
    engine: HttpClientEngine,
) {
    /**
     * Unknown keys are ignored so extra server fields don't break decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val client = HttpClient(engine)

    /**
     * Share info of request [id]; a non-2xx answer becomes an [ApiException].
     */
    suspend fun share(id: Long): ShareDto {
        val response: HttpResponse = client.get { url("api/requests/$id/share"); auth() }
        if (response.status.value !in 200..299) {
            // If the error body is not a valid ErrorPayload, a fallback is built from the status,
            // e.g. 503 gives code "http_503" and message "Ошибка 503".
            val err = runCatching { json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText()) }
                .getOrElse { ErrorPayload(code = "http_${response.status.value}", message = "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, err)
        }
        return response.body()
    }

    /**
     * 204 -> no active request.
     */
    suspend fun myActiveRequest(): RequestDto? {
        val response: HttpResponse = client.get { url("api/requests/active"); auth() }
        // 204 is checked before the 2xx range because it falls inside 200..299 but carries no
        // body, so decoding it as a RequestDto would fail.
        if (response.status.value == 204) return null
        return if (response.status.value in 200..299) response.body()
        else {
            val err = runCatching { json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText()) }
                .getOrElse { ErrorPayload(code = "http_${response.status.value}", message = "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, err)
        }
    }
}
