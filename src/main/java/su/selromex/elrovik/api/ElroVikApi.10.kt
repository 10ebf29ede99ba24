package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.model.PresenceUpdate

/** HTTP-клиент к бэкенду Help.OnRoad. */
class ElroVikApi(
    private val client: HttpClient,
    private val getToken: () -> String?,
    val json: Json,
) {
    /** Обновление присутствия (PUT api/me/presence). */
    suspend fun putPresence(p: PresenceUpdate): Me {
        val response = client.put("api/me/presence") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(p)
        }
        val code = response.status.value
        // Any status outside 200..299 throws ApiException before the body is read as Me, so
        // callers never get a Me from an error reply.
        if (code !in 200..299) {
            // Тело ошибки разбирается как ErrorPayload; если не вышло — общая ошибка по коду
            val payload = runCatching {
                // A failure to read the body text also falls through to the fallback, so a 503
                // with an HTML page gives code "http_503".
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse { ErrorPayload("http_$code", "Ошибка $code") }
            throw ApiException(code, payload)
        }
        // A 2xx body that does not match Me fails in deserialization, not as ApiException.
        return response.body()
    }

    /** Координаты дома. */
    @Throws(ApiException::class)
    suspend fun putHome(p: LatLon): Me {
        val response = client.put("api/me/home") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(p)
        }
        val code = response.status.value
        // Same status and error-body rules as putPresence.
        if (code !in 200..299) {
            // Тело ошибки разбирается как ErrorPayload; если не вышло — общая ошибка по коду
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse { ErrorPayload("http_$code", "Ошибка $code") }
            throw ApiException(code, payload)
        }
        return response.body()
    }

}
