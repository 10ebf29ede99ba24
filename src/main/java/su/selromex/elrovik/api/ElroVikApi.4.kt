package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.AuthSession
import su.selromex.elrovik.model.ClientKind
import su.selromex.elrovik.model.CodeExchange
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.TestAuth

class ElroVikApi(
    private val client: HttpClient,
) {
    /**
     * Used to decode error bodies. Unknown keys are ignored so extra server fields don't push
     * parsing into the generic fallback, and with explicitNulls off, missing nullable fields read
     * as null.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    // --- Auth ---
    suspend fun authTest(login: String, secret: String, kind: ClientKind): AuthSession {
        val r = client.post("api/auth/test") { auth(); contentType(ContentType.Application.Json); setBody(TestAuth(login, secret, kind)) }
        // Any status outside 2xx, including a redirect that reaches here, counts as failure.
        if (r.status.value !in 200..299) {
            // Falls back to a generic payload when the error body can't be read or parsed
            val err = runCatching { json.decodeFromString<ErrorPayload>(r.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${r.status.value}", "Ошибка ${r.status.value}") }
            // Callers get the HTTP status with the payload, e.g. 401 with code "http_401" when the
            // body was unreadable.
            throw ApiException(r.status.value, err)
        }
        return r.body()
    }

    suspend fun exchangeCode(code: String, kind: ClientKind): AuthSession {
        val r = client.post("api/auth/exchange") { auth(); contentType(ContentType.Application.Json); setBody(CodeExchange(code, kind)) }
        if (r.status.value !in 200..299) {
            // Falls back to a generic payload when the error body can't be read or parsed
            val err = runCatching { json.decodeFromString<ErrorPayload>(r.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${r.status.value}", "Ошибка ${r.status.value}") }
            throw ApiException(r.status.value, err)
        }
        return r.body()
    }

}
