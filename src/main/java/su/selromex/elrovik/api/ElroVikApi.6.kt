package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.model.VehicleDto

class ElroVikApi(
    baseUrl: String,
    private val sessionStore: SessionStore,
) {
    private val json = Json {
        // Unknown response fields are skipped, null fields are left out when encoding, and default
        // values are still sent.
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
        // Non-2xx responses return normally instead of throwing, so each call checks the status
        // and raises ApiException itself.
        expectSuccess = false
        defaultRequest {
            val normalized = baseUrl.trim().trimEnd('/') + "/"
            url(normalized)
        }
    }

    suspend fun addVehicle(v: VehicleDto): Me = client.post("api/me/vehicles") {
        auth()
        contentType(ContentType.Application.Json)
        setBody(v)
    }.let { resp ->
        if (resp.status.isSuccess()) resp.body<Me>() else {
            // Falls back to a generic payload when the error body is missing or not parseable
            val payload = runCatching { json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText()) }
                .getOrElse {
                    // For example, a 502 with an HTML body gives code "http_502".
                    ErrorPayload("http_${resp.status.value}", "Ошибка ${resp.status.value}")
                }
            throw ApiException(resp.status.value, payload)
        }
    }

    suspend fun putVehicle(id: Long, v: VehicleDto): Me = client.put("api/me/vehicles/$id") {
        auth()
        contentType(ContentType.Application.Json)
        setBody(v)
    }.let { resp ->
        if (resp.status.isSuccess()) resp.body<Me>() else {
            // Falls back to a generic payload when the error body is missing or not parseable
            val payload = runCatching { json.decodeFromString(ErrorPayload.serializer(), resp.bodyAsText()) }
                .getOrElse {
                    ErrorPayload("http_${resp.status.value}", "Ошибка ${resp.status.value}")
                }
            throw ApiException(resp.status.value, payload)
        }
    }

}
