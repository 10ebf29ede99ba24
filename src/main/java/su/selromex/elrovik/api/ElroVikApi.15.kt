package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.ProDto
import su.selromex.elrovik.model.RewardSuggestion

class ElroVikApi(
    private val client: HttpClient,
    internal val json: Json,
) {

    suspend fun pros(
        lat: Double,
        lon: Double,
        failureCode: String? = null,
    ): List<ProDto> {
        // Relative path, resolved against the client's base URL.
        val response = client.get("api/pros") {
            auth()
            parameter("lat", lat)
            parameter("lon", lon)
            // When failureCode is null the parameter is left out rather than sent empty.
            failureCode?.let { parameter("failureCode", it) }
        }
        // Status is checked before body(), so an error response is never decoded as a success
        // type; any non-2xx status throws ApiException.
        if (response.status.value !in 200..299) {
            // Decode the server's error payload, falling back to a generic one
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                // Used when the error body is empty or not valid JSON; a 503 gives code "http_503"
                // and message "Ошибка 503".
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body<List<ProDto>>()
    }

    suspend fun rewardSuggestion(
        failureCode: String,
        lat: Double,
        lon: Double,
    ): RewardSuggestion {
        val response = client.get("api/rewards/suggest") {
            auth()
            parameter("failureCode", failureCode)
            parameter("lat", lat)
            parameter("lon", lon)
        }
        if (response.status.value !in 200..299) {
            // Decode the server's error payload, falling back to a generic one
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body<RewardSuggestion>()
    }
}
