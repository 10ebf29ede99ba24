package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.model.MePatch

/**
 * json decodes only error bodies here; successful responses go through the client's body()
 * conversion.
 */
class ElroVikApi(
    private val client: HttpClient,
    internal val json: Json,
) {

    // ─── Auth ─────────────────────────────────────────────────────────────────

    suspend fun logout() {
        client.post("api/auth/logout") { auth() }
    }

    suspend fun me(): Me {
        val response = client.get("api/me") { auth() }
        val status = response.status.value
        // Only 2xx counts as success; any other status that reaches here, including 3xx, throws.
        if (status !in 200..299) {
            // Falls back to a generic payload when the error body can't be read or parsed
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse { ErrorPayload("http_$status", "Ошибка $status") }
            throw ApiException(status, payload)
        }
        return response.body()
    }

    suspend fun patchMe(patch: MePatch): Me {
        // The JSON content type is set so setBody sends the patch as JSON.
        val response = client.patch("api/me") { auth(); contentType(ContentType.Application.Json); setBody(patch) }
        val status = response.status.value
        if (status !in 200..299) {
            // Falls back to a generic payload when the error body can't be read or parsed
            val payload = runCatching {
                json.decodeFromString(ErrorPayload.serializer(), response.bodyAsText())
            }.getOrElse { ErrorPayload("http_$status", "Ошибка $status") }
            throw ApiException(status, payload)
        }
        return response.body()
    }

}
