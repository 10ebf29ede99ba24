package su.selromex.elrovik.api

import io.ktor.client.plugins.sse.ClientSSESession
import io.ktor.client.request.HttpRequest
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.SseEventDto
import su.selromex.elrovik.ui.strings.Strings
import java.util.concurrent.CancellationException

internal const val NETWORK_ERROR = "network"

// Emits every SSE event whose data parses as SseEventDto; other events are skipped.
private suspend fun collectSseEvents(
    session: ClientSSESession,
    json: kotlinx.serialization.json.Json,
    emit: suspend (SseEventDto) -> Unit,
) {
    session.incoming.collect { event ->
        val data = event.data ?: return@collect
        // Malformed or unknown payloads are dropped instead of ending the stream.
        val dto = runCatching { json.decodeFromString(SseEventDto.serializer(), data) }.getOrNull()
        if (dto != null) emit(dto)
    }
}

// Turns transport failures into a network ApiException; API errors and cancellation are left alone.
private fun failOffline(e: Throwable, request: HttpRequest) {
    // Coroutine cancellation uses this same CancellationException type, so it propagates
    // unchanged.
    if (e !is ApiException && e !is CancellationException) {
        // Status 0 means no HTTP response was received.
        throw ApiException(0, ErrorPayload(NETWORK_ERROR, Strings.get("common.offline")))
    }
}
