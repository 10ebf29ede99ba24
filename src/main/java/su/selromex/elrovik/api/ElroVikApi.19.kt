package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.PublishDto
import su.selromex.elrovik.model.RequestDto

class ElroVikApi(
    baseUrl: String,
    http: HttpClient? = null,
    private val tokenProvider: () -> String?,
) {
    /**
     * Without an injected client, a new one comes from ElroVikHttp.create().
     */
    private val client: HttpClient = http ?: ElroVikHttp.create()
    private val json: Json = ElroVikHttp.json

    suspend fun movePoint(id: Long, p: LatLon?): RequestDto {
        val r = client.put("api/requests/$id/point") {
            auth()
            contentType(io.ktor.http.ContentType.Application.Json)
            setBody(p)
        }
        // Any non-2xx status goes to parseError, so callers get an ApiException instead of a
        // failed RequestDto decode.
        if (r.status.isSuccess()) return r.body()
        throw parseError(r)
    }

    /**
     * A null rewardRub is sent as is inside PublishDto.
     */
    suspend fun publish(id: Long, rewardRub: Int?): RequestDto {
        val r = client.post("api/requests/$id/publish") {
            auth()
            contentType(io.ktor.http.ContentType.Application.Json)
            setBody(PublishDto(rewardRub))
        }
        if (r.status.isSuccess()) return r.body()
        throw parseError(r)
    }

    // Falls back to a generic payload when the error body cannot be read or parsed.
    private suspend fun parseError(r: HttpResponse): ApiException {
        // runCatching also covers a failure to read the body. For a 404 with a non-JSON body, the
        // payload becomes ("http_404", "Ошибка 404").
        val payload = runCatching { json.decodeFromString(ErrorPayload.serializer(), r.bodyAsText()) }
            .getOrElse { ErrorPayload("http_${r.status.value}", "Ошибка ${r.status.value}") }
        return ApiException(r.status.value, payload)
    }

}
