package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.SseEventDto

class ElroVikApi(
    private val client: HttpClient,
    val baseUrl: String,
    private val token: String?,
) {
    /**
     * Unknown fields are ignored so that fields added by the server do not break decoding of known
     * DTOs.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false }

    private fun HttpRequestBuilder.auth() {
        // Without a token the request is sent with no Authorization header.
        if (token != null) bearerAuth(token)
    }

    /** Заявка по share-токену. */
    @Throws(ApiException::class)
    suspend fun byShareToken(token: String): RequestDto {
        // The share token goes into the path. auth() still sends the class's bearer token, because
        // the parameter does not shadow it there.
        val response = client.get("api/r/$token") { auth() }
        if (!response.status.isSuccess()) {
            // тело ошибки разбирается как ErrorPayload, иначе подставляется ошибка по коду статуса
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    /** Подписка на события через SSE-стрим. */
    fun events(): Flow<SseEventDto> = flow {
        val url = baseUrl.trimEnd('/') + "/api/events"
        client.sse(url, { auth() }) {
            incoming.collect { sse ->
                val data = sse.data ?: return@collect
                runCatching { json.decodeFromString<SseEventDto>(data) }
                    .onSuccess { ev -> emit(ev) }
                // сбои парсинга игнорируем, стрим продолжается
            }
        }
    }
}
