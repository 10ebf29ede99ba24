package su.selromex.elrovik.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.model.ProApplyDto
import su.selromex.elrovik.model.TelegramLinkDto

class ElroVikApi(baseUrl: String, tokenStore: TokenStore) {
    private val json = Json {
        // Lets ErrorPayload decode even when the server sends fields it doesn't declare.
        ignoreUnknownKeys = true
        // Nullable fields absent from the error body decode as null instead of failing.
        explicitNulls = false
    }

    // Assigned where the class sets up its HTTP client.
    private val client: HttpClient

    suspend fun applyPro(d: ProApplyDto): Me {
        val response = client.post("api/me/pro") { auth(); contentType(ContentType.Application.Json); setBody(d) }
        // Any status outside 200..299, redirects included, counts as failure, so body() below only
        // decodes a success response.
        if (response.status.value !in 200..299) {
            // Prefer the server's error body; fall back to a generic payload if it can't be read.
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            // Callers get the numeric status with the payload; a 404 whose body can't be parsed
            // yields the code "http_404".
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }

    suspend fun telegramLink(): TelegramLinkDto {
        val response = client.post("api/me/telegram-link") { auth() }
        if (response.status.value !in 200..299) {
            // Prefer the server's error body; fall back to a generic payload if it can't be read.
            val payload = runCatching { json.decodeFromString<ErrorPayload>(response.bodyAsText()) }
                .getOrElse { ErrorPayload("http_${response.status.value}", "Ошибка ${response.status.value}") }
            throw ApiException(response.status.value, payload)
        }
        return response.body()
    }
}
