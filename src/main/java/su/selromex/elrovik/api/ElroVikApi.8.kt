package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.CodesDto
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.Me

class ElroVikApi(
    private val client: HttpClient,
    internal val json: Json,
) {

    suspend fun putVehicleEquipment(id: Long, codes: List<String>): Me {
        val response = client.put("api/me/vehicles/$id/equipment") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(CodesDto(codes))
        }
        // Every status outside 200..299 is treated as a failure, including redirects that reach
        // this point.
        if (response.status.value !in 200..299) {
            // Falls back to a generic payload when the error body can't be parsed
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                // The fallback code is built from the status, so a 404 with an unreadable body
                // becomes code "http_404" and message "Ошибка 404".
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        // The body is decoded as Me only after a 2xx status.
        return response.body()
    }

    @Throws(ApiException::class)
    suspend fun putAvatar(bytes: ByteArray): Me {
        val response = client.put("api/me/avatar") {
            auth()
            setBody(MultiPartFormDataContent(formData {
                // The part is always named "file" and labelled image/jpeg as avatar.jpg. The bytes
                // themselves are never inspected.
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentType, "image/jpeg")
                    append(HttpHeaders.ContentDisposition, "filename=\"avatar.jpg\"")
                })
            }))
        }
        if (response.status.value !in 200..299) {
            // Falls back to a generic payload when the error body can't be parsed
            val payload = runCatching {
                json.decodeFromString<ErrorPayload>(response.bodyAsText())
            }.getOrElse {
                ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}")
            }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }
}
