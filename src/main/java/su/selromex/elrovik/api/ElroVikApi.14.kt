package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.MapNearby
import su.selromex.elrovik.model.MapPoi

class ElroVikApi(
    private val baseUrl: Provider<String?>,
    private val token: Provider<String?>,
) {
    private val client = HttpClient { }
    internal val json = Json {
        // Unknown response fields are skipped, so added server fields do not break decoding.
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Loads ready POIs near a point.
     *
     * @param kinds API enum names, sent comma-separated
     */
    suspend fun mapPois(
        lat: Double,
        lon: Double,
        radiusM: Int,
        kinds: Collection<String>,
    ): List<MapPoi> {
        val resp = client.get("api/map/pois") {
            auth()
            parameter("lat", lat)
            parameter("lon", lon)
            parameter("radiusM", radiusM)
            // An empty collection still sends the parameter, as "kinds=".
            parameter("kinds", kinds.joinToString(","))
        }
        // Any status outside 200..299 becomes an ApiException, so callers only ever get a decoded
        // body on success.
        if (resp.status.value !in 200..299) {
            // If the error body is not a valid ErrorPayload (empty, HTML, other JSON), a payload
            // is built from the status instead, e.g. 502 gives code "http_502".
            val err = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText())
            }.getOrElse { ErrorPayload(code = "http_${resp.status.value}", message = "Ошибка ${resp.status.value}") }
            throw ApiException(resp.status.value, err)
        }
        return resp.body<List<MapPoi>>()
    }

    /**
     * Loads map data near the given point.
     */
    suspend fun mapNearby(lat: Double, lon: Double, radiusM: Int = 5000): MapNearby {
        val resp = client.get("api/map/nearby") {
            auth()
            parameter("lat", lat)
            parameter("lon", lon)
            parameter("radiusM", radiusM)
        }
        if (resp.status.value !in 200..299) {
            val err = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText())
            }.getOrElse { ErrorPayload(code = "http_${resp.status.value}", message = "Ошибка ${resp.status.value}") }
            throw ApiException(resp.status.value, err)
        }
        return resp.body<MapNearby>()
    }

}
