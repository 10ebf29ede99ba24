/*
 * Wraps the HTTP status and error payload; isNetwork flags transport failures, reported with
 * status 0.
 */
package su.selromex.elrovik.api

import su.selromex.elrovik.model.ErrorPayload

class ApiException(val status: Int, val payload: ErrorPayload) : Exception(payload.message) {
    val code: String get() = payload.error
    val isNetwork: Boolean get() = payload.error == NETWORK_ERROR
}
