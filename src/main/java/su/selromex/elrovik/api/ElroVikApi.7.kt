package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.Me

// Excerpt: this file shows part of the ElroVikApi class, namely the
// suspend calls that delete a vehicle and set the current vehicle.
// It uses these members declared elsewhere in the class:
//   private fun HttpRequestBuilder.auth()
class ElroVikApi(
    private val client: HttpClient,
    internal val json: Json,
) {
    /**
     * Deletes the vehicle and returns the updated Me. Any status outside 2xx raises ApiException
     * instead.
     */
    suspend fun deleteVehicle(id: Long): Me {
        val response = client.delete("api/me/vehicles/$id") {
            auth()
        }
        if (response.status.value !in 200..299) {
            // Fall back to a generic payload when the error body is not a valid ErrorPayload
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                // The fallback code carries the status, so a 404 with an unparseable body gives
                // code "http_404".
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        // The body is decoded as Me only after the status check, so error bodies never reach this
        // decoder.
        return response.body()
    }

    suspend fun setCurrentVehicle(id: Long): Me {
        val path = "api/me/vehicles/$id/current"
        // Sent as a POST with no body; the vehicle is named only by the id in the path.
        val response = client.post(path) {
            auth()
        }
        if (response.status.value !in 200..299) {
            // Fall back to a generic payload when the error body is not a valid ErrorPayload
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse {
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }
}
