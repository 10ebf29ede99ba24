package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload

class ElroVikApi(
    val baseUrl: String,
    /**
     * Provides the current access token. Returns null if unauthenticated,
     * in which case no Authorization header is sent.
     */
    private val tokenProvider: () -> String?,
) {

    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        // Null properties are left out of request bodies, and missing nullable fields are accepted
        // when decoding.
        explicitNulls = false
    }

    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
        install(SSE)
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
        HttpResponseValidator {
            handleResponseExceptionWithRequest { _, _ -> }
        }
        defaultRequest { url(baseUrl.trimEnd('/') + "/") }
        expectSuccess = false          // we parse error payloads ourselves
    }

    private fun HttpRequestBuilder.auth() {
        // The provider is called on every request, so a changed token applies without rebuilding
        // the client.
        tokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    private suspend inline fun <reified T> HttpResponse.parse(): T {
        // Only 2xx responses are decoded as T; every other status, including 3xx, raises
        // ApiException.
        if (status.value in 200..299) {
            return body<T>()
        }
        // An error body that is not a valid ErrorPayload falls back to a synthetic one, for
        // example status 502 gives code "http_502".
        val payload = try {
            json.decodeFromString(ErrorPayload.serializer(), bodyAsText())
        } catch (e: Throwable) {
            ErrorPayload("http_${status.value}", "Ошибка ${status.value}")
        }
        throw ApiException(status.value, payload)
    }

    private suspend inline fun <reified T> get(path: String, vararg params: Pair<String, Any?>): T {
        val response = client.get(path) {
            auth()
            // Null values are left out of the query rather than sent as "null".
            params.forEach { (k, v) -> if (v != null) parameter(k, v) }
        }
        return response.parse()
    }

    private suspend inline fun <reified B, reified T> post(path: String, body: B): T {
        val response = client.post(path) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        return response.parse()
    }

    private suspend inline fun <reified T> postEmpty(path: String): T {
        val response = client.post(path) { auth() }
        return response.parse()
    }

    private suspend inline fun <reified B, reified T> put(path: String, body: B): T {
        val response = client.put(path) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        return response.parse()
    }
}
