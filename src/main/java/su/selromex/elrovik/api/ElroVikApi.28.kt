package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.InboxItem
import su.selromex.elrovik.model.PhotoDto
import su.selromex.elrovik.model.PhotoKind

class ElroVikApi(
    private val baseUrl: String,
    private val getToken: () -> String?,
    private val json: Json = Json { encodeDefaults = true; ignoreUnknownKeys = true; explicitNulls = false },
    client: HttpClient? = null,
) {
    // An injected client is used as is: this ContentNegotiation setup and expectSuccess are not
    // applied to it.
    private val client: HttpClient = client ?: HttpClient {
        install(ContentNegotiation) { json(this@ElroVikApi.json) }
        // With this off, Ktor does not throw on non-2xx responses, so each endpoint checks the
        // status itself and throws ApiException instead.
        expectSuccess = false
    }
    // endpoints

    /** multipart-загрузка фото */
    suspend fun uploadPhoto(id: Long, kind: PhotoKind, bytes: ByteArray, fileName: String): PhotoDto {
        val response = client.post("api/requests/$id/photos") {
            auth()
            // The kind goes in the query string as its db value, not its enum name.
            parameter("kind", kind.db)
            setBody(MultiPartFormDataContent(formData {
                append(
                    "file", bytes,
                    Headers.build {
                        // The part is always labelled image/jpeg, whatever the bytes are.
                        append(HttpHeaders.ContentType, "image/jpeg")
                        append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                    },
                )
            }))
        }
        // Any status outside 200..299, including redirects, is treated as an error.
        if (response.status.value !in 200..299) {
            // fall back to a generic payload when the error body cannot be read or parsed
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun inbox(): List<InboxItem> {
        val response = client.request {
            url("api/inbox")
            auth()
            method = HttpMethod.Get
        }
        if (response.status.value !in 200..299) {
            // fall back to a generic payload when the error body cannot be read or parsed
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }
}
