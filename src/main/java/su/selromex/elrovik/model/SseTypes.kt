/*
 * Collects the server-sent event type names as compile-time string constants, each a lowercase
 * dotted name that must match exactly, case included.
 */
package su.selromex.elrovik.model

/** Типы SSE-событий. */
object SseTypes {
    const val RESPONSE_NEW = "response.new"
    const val RESPONSE_STATUS = "response.status"
    const val MESSAGE_NEW = "message.new"
    const val REQUEST_UPDATED = "request.updated"
    const val DISPATCH_NEW = "dispatch.new"
    const val ME_UPDATED = "me.updated"
    const val AI_MESSAGE = "ai.message"
    const val TRACK_POINT = "track.point"
}
