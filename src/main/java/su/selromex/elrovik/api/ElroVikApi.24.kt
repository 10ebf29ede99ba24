package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestMessageDto
import su.selromex.elrovik.model.SendMessageDto

class ElroVikApi {
    /**
     * Unknown response keys are ignored, so extra server fields don't break decoding;
     * default-valued and null properties are left out of request bodies.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }

    /**
     * Reuses the same Json instance, so setBody and body() follow the settings above.
     */
    private val client: HttpClient = HttpClient { install(ContentNegotiation) { json(json) } }

    suspend fun sendRequestMessage(id: Long, m: SendMessageDto): List<RequestMessageDto> {
        val response = client.post("api/requests/$id/messages") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(m)
        }
        // Only a 2xx status counts as success; any other status throws ApiException carrying that
        // status code.
        if (!response.status.isSuccess()) {
            // Falls back to a generic payload when the error body can't be parsed.
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun callPros(id: Long): RequestDto {
        val response = client.post("api/requests/$id/pros") {
            auth()
        }
        // Same error handling as sendRequestMessage.
        if (!response.status.isSuccess()) {
            // Falls back to a generic payload when the error body can't be parsed.
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

}
